import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActorScriptTest {
    @BeforeClass
    public static void device() {
        Emulator.start();
    }

    /** A 6x6 map whose column 3 is wall from top to bottom, camera at the origin. */
    private static ActorScript actorOnMap(int x, int y) {
        GameScreen.mapWidth = 6;
        GameScreen.mapHeight = 6;
        GameScreen.blockedBits = new byte[(6 * 6 >> 3) + 1];
        GameScreen.blockArea(3, 0, 1, 6);
        GameScreen.cameraX = 0;
        GameScreen.cameraY = 0;
        GameScreen.player = new ActorScript();
        ActorScript a = new ActorScript();
        a.active = true;
        a.flags = 16384;
        a.hitRight = 4;
        a.xFine = x << 8;
        a.yFine = y << 8;
        a.x = x;
        a.y = y;
        return a;
    }

    @Test
    public void velocityEasesTowardItsTargetWithoutOvershoot() {
        ActorScript a = actorOnMap(4, 20);
        a.xTarget = 320;
        a.update();
        assertEquals(128, a.xVel);
        a.update();
        a.update();
        assertEquals(320, a.xVel);
        assertEquals(4 * 256 + 128 + 256 + 320, a.xFine);
        a.xTarget = 0;
        a.update();
        assertEquals(192, a.xVel);
    }

    @Test
    public void wallsStopTheActorAtTheTileEdge() {
        ActorScript a = actorOnMap(18, 20);
        a.xTarget = a.xVel = 512;
        a.update();
        assertEquals("right edge snapped onto the wall", 24 - 4, a.x);
        assertEquals(0, a.xVel);
        assertEquals(0, a.xTarget);
        assertEquals(1, a.collisionFlags & 1);
        assertTrue(a.flags < 0);

        a = actorOnMap(40, 20);
        a.xTarget = a.xVel = -512;
        a.update();
        assertEquals("open floor", 38, a.x);
        assertEquals(0, a.collisionFlags);
        a.update();
        a.update();
        assertEquals("left edge snapped just past the wall", 32 + 4, a.x);
        assertEquals(2, a.collisionFlags & 2);
        assertEquals(0, a.xVel);
    }
}
