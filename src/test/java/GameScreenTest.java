import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest {
    @BeforeClass
    public static void device() {
        Emulator.start();
    }

    private static int queue(int x, int y, int depth, int layer) {
        return GameScreen.queueDraw((short) x, (short) y, (short) depth, (byte) 0, (short) 0, (byte) 8, (byte) 8, layer, (byte) 0);
    }

    private static int[] depthsInDrawOrder() {
        int[] depths = new int[GameScreen.objCount];
        byte n = GameScreen.objHead;
        for (int i = 0; i < depths.length; i++) {
            depths[i] = GameScreen.objY[n];
            n = GameScreen.objNext[n];
        }
        return depths;
    }

    @Test
    public void drawsAreListedBackToFrontByDepth() {
        GameScreen.initDrawQueue();
        assertEquals(0, queue(10, 30, 30, -1));
        assertEquals(0, queue(10, 10, 10, -1));
        assertEquals(1, queue(10, 20, 20, -1));
        assertEquals(3, queue(12, 20, 30, -1));
        assertEquals("a fixed layer ignores depth", 0, queue(10, 40, 40, 0));
        assertArrayEquals(new int[]{40, 10, 20, 30, 20}, depthsInDrawOrder());
    }

    @Test
    public void fullQueueAndOffViewDrawsAreRefused() {
        GameScreen.initDrawQueue();
        assertEquals(-1, queue(80, 0, 0, -1));
        assertEquals(-1, queue(-9, 0, 0, -1));
        assertEquals(-1, queue(0, 88, 0, -1));
        assertEquals(-1, queue(0, -9, 0, -1));
        assertEquals(0, GameScreen.objCount);
        for (int i = 0; i < 24; i++) {
            assertTrue(queue(-8, 0, i, -1) >= 0);
        }
        assertEquals(-1, queue(0, 0, 0, -1));
        assertEquals(24, GameScreen.objCount);
    }
}
