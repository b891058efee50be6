import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in the test's class loader, so a test reads
 * the game's statics directly, and sends it keys the way the host delivers a player's keys.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet with a JAD whose MIDlet-Version is 9.8.7, and returns at once. */
    static void launch() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game, , DieHard\nMIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 9.8.7\n");
        out.close();
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "DieHard", "--propertiesjad", jad.getPath()});
    }

    /** Starts the MIDlet and waits for its main menu. */
    static void start() throws Exception {
        launch();
        until("the main menu", () -> GameScreen.screenMode == 4 && GameScreen.levelActive && GameScreen.logoImage != null);
        ticks(2);
    }

    /**
     * Starts a new game from the main menu's first item with the left soft key (fire still held in
     * the level would shoot) and waits until the level runs.
     */
    static void newGame() throws Exception {
        key(SOFT_LEFT);
        until("stage 0", () -> GameScreen.screenMode == 5 && GameScreen.player != null && GameScreen.needsRedraw);
        ticks(2);
    }

    static void until(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void ticks(int n) throws Exception {
        final int end = Display2.tickCount + n;
        until(n + " ticks", () -> Display2.tickCount >= end);
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** A key held for two ticks, then two ticks after its release. */
    static void key(int keyCode) throws Exception {
        press(keyCode);
        ticks(2);
        release(keyCode);
        ticks(2);
    }

    static void hold(int keyCode, int ticks) throws Exception {
        press(keyCode);
        ticks(ticks);
        release(keyCode);
        ticks(2);
    }

    /** The colour at (x, y) of what the canvas paints, painted in turn with the host's paints. */
    static int pixel(int x, int y) throws Exception {
        final Image image = Image.createImage(128, 128);
        final boolean[] done = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                DieHard.canvas.paint(image.getGraphics());
                done[0] = true;
            }
        });
        until("a paint", () -> done[0]);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The text of the selected menu item. */
    static String item() {
        return Display2.texts[Display2.menuScripts[Display2.menuId][Display2.selIndex - 1]];
    }
}
