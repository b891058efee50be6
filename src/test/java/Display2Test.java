/*
 * Unit-tests Display2's per-tick key latch, the main, stage and pause menus, text wrapping, frame
 * drawing and popup scrolling. It runs on the headless device alone, setting the statics by hand
 * instead of starting the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class Display2Test {
    @BeforeClass
    public static void device() {
        // Font and Image need the emulator. keyStates is allocated here because no running MIDlet
        // does it.
        Emulator.start();
        Display2.keyStates = new int[Display2.keyCount];
    }

    /**
     * Simulates one frame: bit n of each mask stands for key n, and updateKeys folds both masks
     * into keyStates.
     */
    private static void tick(int pressed, int released) {
        Display2.keysPressed = pressed;
        Display2.keysReleased = released;
        Display2.updateKeys();
    }

    @Test
    public void justPressedLastsOneTickAndReleaseClears() {
        Display2.clearAllKeys();
        // On the first tick the key is both just pressed and held; on the next tick it is only
        // held.
        tick(1 << 5, 0);
        assertTrue(Display2.isKeyJustPressed(5));
        assertTrue(Display2.isKeyHeld(5));
        tick(0, 0);
        assertFalse(Display2.isKeyJustPressed(5));
        assertTrue(Display2.isKeyHeld(5));
        tick(1 << 5, 0);
        assertFalse("a repeat press of a held key is not fresh", Display2.isKeyJustPressed(5));
        tick(0, 1 << 5);
        assertEquals(0, Display2.keyStates[5]);
        // A press and a release in the same tick leave the key's state at 0, as if it was never
        // touched.
        tick(1 << 5, 1 << 5);
        assertEquals("press and release in one tick are never seen", 0, Display2.keyStates[5]);
    }

    @Test
    public void freshPressCancelsTheOppositeDirection() {
        Display2.clearAllKeys();
        // Bits 15 and 17 put one key in the up set and one in the left set.
        tick(1 << 15 | 1 << 17, 0);
        assertTrue(Display2.anyKeyHeld(Display2.menuUpKeys));
        assertTrue(Display2.anyKeyHeld(Display2.leftKeys));
        // Fresh presses on bits 16 and 18 hold down and right and drop up and left, even though
        // nothing released them.
        tick(1 << 16 | 1 << 18, 0);
        assertTrue(Display2.anyKeyHeld(Display2.menuDownKeys));
        assertFalse(Display2.anyKeyHeld(Display2.menuUpKeys));
        assertTrue(Display2.anyKeyHeld(Display2.rightKeys));
        assertFalse(Display2.anyKeyHeld(Display2.leftKeys));
    }

    @Test
    public void wrapTextBreaksLinesAtTheWidth() {
        // wrapText joins its lines with '|' and ends the result with "||". "ab" fits in 200
        // pixels, so it stays one line.
        assertEquals("ab||", Display2.wrapText("ab", Display2.font, 200));
        int w = Display2.font.charWidth('m');
        // At two 'm's wide, "mmmmm" breaks into mm, mm and m. The '|' already in the text is kept
        // as a break, and "mm" follows it.
        assertEquals("mm|mm|m|mm||", Display2.wrapText("mmmmm|mm", Display2.font, w * 2));
    }

    @Test
    public void setMenuPicksTheMainMenuStageListAndPauseMenu() {
        // With no save the main menu is menu 0 with selIndex 3; with a save it is menu 1.
        Display2.hasSave = false;
        Display2.setMenu(0);
        assertEquals(0, Display2.menuId);
        assertEquals(3, Display2.selIndex);
        Display2.hasSave = true;
        Display2.setMenu(0);
        assertEquals("with a save", 1, Display2.menuId);
        Display2.progress = 2;
        // With progress 2, the stage list holds three entries, and its script bytes are built from
        // the progress.
        Display2.setMenu(10);
        assertArrayEquals(new byte[]{52, 0x32, 119, 2, 119, 1, 119, 0}, Display2.menuScripts[10]);
        assertEquals(3, Display2.menuLength);
        // With the cheat on, the pause menu 7 is swapped for menu 9 and actionCount is reset to 0;
        // with the cheat off it stays 7.
        GameScreen.cheatUnlocked = true;
        Display2.actionCount = 2;
        Display2.setMenu(7);
        assertEquals(9, Display2.menuId);
        assertEquals(0, Display2.actionCount);
        GameScreen.cheatUnlocked = false;
        Display2.setMenu(7);
        assertEquals(7, Display2.menuId);
    }

    @Test
    public void framesDrawFromTheirPivotClippedAtTheEdgeAndMirroredFacingLeft() {
        // A 16×8 mutable image starts white, so any pixel left white was not drawn.
        Image image = Image.createImage(16, 8);
        GameScreen.directGraphics = com.nokia.mid.ui.DirectUtils.getDirectGraphics(image.getGraphics());
        // Colours are 16-bit ARGB 4444, which the asserts read back as 0xff0000 and 0x00ff00.
        short red = (short) 0xff00, green = (short) 0xf0f0;
        // A 4×2 image whose top-left pixel alone is red, so the red pixel shows where column 0
        // lands and whether the frame was mirrored.
        short[] pixels = {red, green, green, green, green, green, green, green};
        Display2.frameIndex = new byte[]{0, 0};
        // Slots 0 and 2 hold the same frame and image; slot 1 is null.
        Display2.frameData = new byte[][]{{0, 0, 4, 2, 1, 1}, null, {0, 0, 4, 2, 1, 1}};
        Display2.imageData = new short[][]{pixels, null, pixels};
        Display2.imageWidths = new int[]{4, 0, 4};
        Display2.drawFrame(null, 0, 0, 0, 1);
        Display2.drawFrame(null, 0, 0, 6, 0);
        Display2.drawFrame(null, 0, 6, 12, 5);
        // getRGB returns the pixels with alpha, so each assert masks it off.
        int[] rgb = new int[16 * 8];
        image.getRGB(rgb, 0, 16, 0, 0, 16, 8);
        assertEquals("the column left of the edge is cut off", 0x00ff00, rgb[0] & 0xffffff);
        assertEquals(0xffffff, rgb[3] & 0xffffff);
        assertEquals("the row above the edge is cut off", 0x00ff00, rgb[5] & 0xffffff);
        assertEquals(0xffffff, rgb[5 + 16] & 0xffffff);
        // Mirrored, column 0 (red) ends at x 12 and the green runs left to x 9, with x 8
        // untouched.
        assertEquals("facing west: the frame mirrored about its pivot", 0xff0000, rgb[12 + 4 * 16] & 0xffffff);
        assertEquals(0x00ff00, rgb[9 + 4 * 16] & 0xffffff);
        assertEquals(0xffffff, rgb[8 + 4 * 16] & 0xffffff);
    }

    @Test
    public void scrollPopupStaysWithinTheText() {
        // The asserts take the line height to be 13 pixels.
        Display2.setLineHeight();
        // Five line breaks, so the offset can scroll at most four lines up.
        Display2.popupText = "a|b|c|d||";
        Display2.scrollOffset = 0;
        Display2.canScrollUp = false;
        Display2.canScrollDown = true;
        // Ten scrolls down stop at -4 × 13 instead of going on to -10 × 13.
        for (int i = 0; i < 10; i++) {
            Display2.scrollPopup((byte) 1);
        }
        assertEquals("five line breaks: four lines up at most", -4 * 13, Display2.scrollOffset);
        Display2.canScrollUp = true;
        for (int i = 0; i < 10; i++) {
            Display2.scrollPopup((byte) 0);
        }
        assertEquals(0, Display2.scrollOffset);
        // With canScrollDown off, a scroll down does nothing.
        Display2.canScrollDown = false;
        Display2.scrollPopup((byte) 1);
        assertEquals("nothing below", 0, Display2.scrollOffset);
    }
}
