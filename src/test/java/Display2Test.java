import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class Display2Test {
    @BeforeClass
    public static void device() {
        Emulator.start();
        Display2.keyStates = new int[Display2.keyCount];
    }

    private static void tick(int pressed, int released) {
        Display2.keysPressed = pressed;
        Display2.keysReleased = released;
        Display2.updateKeys();
    }

    @Test
    public void justPressedLastsOneTickAndReleaseClears() {
        Display2.clearAllKeys();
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
        tick(1 << 5, 1 << 5);
        assertEquals("press and release in one tick are never seen", 0, Display2.keyStates[5]);
    }

    @Test
    public void freshPressCancelsTheOppositeDirection() {
        Display2.clearAllKeys();
        tick(1 << 15 | 1 << 17, 0);
        assertTrue(Display2.anyKeyHeld(Display2.menuUpKeys));
        assertTrue(Display2.anyKeyHeld(Display2.leftKeys));
        tick(1 << 16 | 1 << 18, 0);
        assertTrue(Display2.anyKeyHeld(Display2.menuDownKeys));
        assertFalse(Display2.anyKeyHeld(Display2.menuUpKeys));
        assertTrue(Display2.anyKeyHeld(Display2.rightKeys));
        assertFalse(Display2.anyKeyHeld(Display2.leftKeys));
    }

    @Test
    public void wrapTextBreaksLinesAtTheWidth() {
        assertEquals("ab||", Display2.wrapText("ab", Display2.font, 200));
        int w = Display2.font.charWidth('m');
        assertEquals("mm|mm|m|mm||", Display2.wrapText("mmmmm|mm", Display2.font, w * 2));
    }
}
