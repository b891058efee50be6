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
    /**
     * Key codes as the host delivers them: negative for arrows, fire and soft keys, while digits
     * and '*' are sent as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet with a JAD whose MIDlet-Version is 9.8.7, and returns at once. */
    static void launch() throws Exception {
        // The JAD's MIDlet-Version is what HelpAboutTest finds as v9.8.7 in the about text.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game, , DieHard\nMIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 9.8.7\n");
        out.close();
        // --usesystemclassloader loads the MIDlet in this class loader, so the tests see the
        // game's own statics.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "DieHard", "--propertiesjad", jad.getPath()});
    }

    /** Starts the MIDlet and waits for its main menu. */
    static void start() throws Exception {
        launch();
        // Two extra ticks after the menu appears let it take keys.
        until("the main menu", () -> GameScreen.screenMode == 4 && GameScreen.levelActive && GameScreen.logoImage != null);
        ticks(2);
    }

    /**
     * Starts a new game from the main menu's first item with the left soft key (fire still held in
     * the level would shoot) and waits until the level runs.
     */
    static void newGame() throws Exception {
        key(SOFT_LEFT);
        // Mode 5 is a running level.
        until("stage 0", () -> GameScreen.screenMode == 5 && GameScreen.player != null && GameScreen.needsRedraw);
        ticks(2);
    }

    /** The cheat keys typed on the main menu. */
    static void cheat() throws Exception {
        int[] keys = {'3', '9', '6', '2', '6', '4', '8', '3'};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
        }
        while (Display2.selPos > 0) {
            key(LEFT);
        }
    }

    /**
     * With the cheat on, the pause menu's skip level; waits for the next stage to run and its
     * opening iris (which holds the keys) to end, or on the last stage, stage 4, for the main menu.
     */
    static void skipLevel() throws Exception {
        // Stage 2 skips to stage 4, and after stage 4 next is 5, which returns to the main menu.
        final int next = GameScreen.stage == 2 ? 4 : GameScreen.stage + 1;
        // The left soft key opens the pause menu, and two rights reach skip level.
        key(SOFT_LEFT);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        if (next == 5) {
            until("the main menu", () -> GameScreen.screenMode == 4 && GameScreen.levelActive);
        } else {
            stage(next);
        }
        ticks(2);
    }

    /** Waits for the stage to run, with its opening iris over. */
    static void stage(final int stage) throws Exception {
        until("stage " + stage, () -> GameScreen.stage == stage && GameScreen.screenMode == 5 && GameScreen.player != null
                && GameScreen.needsRedraw && GameScreen.hintTimer == -1);
    }

    /** The pause menu's quit item; waits for the main menu. */
    static void quitToMenu() throws Exception {
        key(SOFT_LEFT);
        // Steps right until the selected script entry is 33, the quit item.
        while (Display2.menuScripts[Display2.menuId][Display2.selIndex] != 33) {
            key(RIGHT);
        }
        key(FIRE);
        until("the main menu", () -> GameScreen.screenMode == 4 && GameScreen.levelActive);
    }

    /**
     * A test's shortcut across the map: the player is put at (x, y), and the view follows (unless
     * what the player lands on opens a popup, which holds the world).
     */
    static void moveTo(int x, int y) throws Exception {
        ActorScript p = GameScreen.player;
        // Fine coordinates carry 8 fractional bits, so x 40 is xFine 10240.
        p.xFine = x << 8;
        p.yFine = y << 8;
        p.x = x;
        p.y = y;
        ticks(2);
        // Being within a pixel of the camera target counts as settled.
        until("the view", () -> Math.abs(GameScreen.cameraX - GameScreen.targetCamX) <= 1
                && Math.abs(GameScreen.cameraY - GameScreen.targetCamY) <= 1 || Display2.popupText != null);
        ticks(2);
    }

    /** The active actor nearest the player spawned from the given map object type. */
    static ActorScript actor(int type) {
        ActorScript nearest = null;
        // Slot 0 is the player, so only slots 1 to 23 are searched, with Manhattan distance.
        for (int i = 1; i < 24; i++) {
            ActorScript a = GameScreen.sprites[i];
            if (a.active && a.groupId == type && (nearest == null || Math.abs(a.x - GameScreen.player.x)
                    + Math.abs(a.y - GameScreen.player.y) < Math.abs(nearest.x - GameScreen.player.x)
                    + Math.abs(nearest.y - GameScreen.player.y))) {
                nearest = a;
            }
        }
        return nearest;
    }

    /** The right soft key on an open popup: its action runs and it closes. */
    static String readPopup() throws Exception {
        until("a popup", () -> Display2.popupText != null);
        String text = Display2.popupText;
        key(SOFT_RIGHT);
        until("the popup closed", () -> Display2.popupText == null);
        return text;
    }

    static void until(String what, Condition condition) throws Exception {
        // Every wait fails after 20 seconds with the game's state, instead of blocking the run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + state());
            }
            Thread.sleep(5);
        }
    }

    /** What a failed wait saw: the mode, the player and the popup. */
    private static String state() {
        ActorScript p = GameScreen.player;
        return " (mode " + GameScreen.screenMode + (p == null ? "" : ", player at " + p.x + "," + p.y + " type " + p.type
                + " subtype " + p.subtype + " health " + p.health) + ", popup " + Display2.popupText + ")";
    }

    static void ticks(int n) throws Exception {
        // Counts from the current tick, and the game thread advances tickCount.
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
        // Two ticks down let the game's key poll see the press, and two up let the release land
        // before the next key.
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
        // callSerially runs the paint on the display's thread, in turn with the host's paints.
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
        // selIndex is one past the text's entry in the menu script.
        return Display2.texts[Display2.menuScripts[Display2.menuId][Display2.selIndex - 1]];
    }
}
