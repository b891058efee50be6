/*
 * Unit-tests GameScreen's depth-ordered draw list, auto-aim, an explosion when every sprite slot
 * is taken, and the health and lives rules. It uses hand-built actors and arrays instead of a
 * running game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest {
    @BeforeClass
    public static void device() {
        Emulator.start();
    }

    /**
     * Queues an 8×8 draw and returns its position in draw order, or -1 when refused.
     */
    private static int queue(int x, int y, int depth, int layer) {
        return GameScreen.queueDraw((short) x, (short) y, (short) depth, (byte) 0, (short) 0, (byte) 8, (byte) 8, layer, (byte) 0);
    }

    /**
     * Walks the linked list from objHead through objNext and collects each entry's objY (the y
     * passed in), which identifies the draws in the asserts.
     */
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
        // An equal depth goes after the draw already queued: the list is 10, 20, 30, 30, so the
        // new one is at 3.
        assertEquals(3, queue(12, 20, 30, -1));
        // Layer 0 goes to the head whatever its depth, which is why y 40 draws first.
        assertEquals("a fixed layer ignores depth", 0, queue(10, 40, 40, 0));
        assertArrayEquals(new int[]{40, 10, 20, 30, 20}, depthsInDrawOrder());
    }

    @Test
    public void fullQueueAndOffViewDrawsAreRefused() {
        GameScreen.initDrawQueue();
        // Draws at x 80, x -9, y 88 or y -9 are refused and queue nothing.
        assertEquals(-1, queue(80, 0, 0, -1));
        assertEquals(-1, queue(-9, 0, 0, -1));
        assertEquals(-1, queue(0, 88, 0, -1));
        assertEquals(-1, queue(0, -9, 0, -1));
        assertEquals(0, GameScreen.objCount);
        // An x of -8 is still accepted. 24 draws fill the queue, and a 25th is refused.
        for (int i = 0; i < 24; i++) {
            assertTrue(queue(-8, 0, i, -1) >= 0);
        }
        assertEquals(-1, queue(0, 0, 0, -1));
        assertEquals(24, GameScreen.objCount);
    }

    /**
     * An enemy that is active, colliding and carries flag 8.
     */
    private static ActorScript enemyAt(int x, int y) {
        ActorScript a = new ActorScript();
        a.active = true;
        a.colliding = true;
        a.flags = 8;
        a.x = x;
        a.y = y;
        return a;
    }

    @Test
    public void fireAimsAtTheNearestEnemyInSight() {
        GameScreen.mapWidth = 40;
        GameScreen.mapHeight = 30;
        // One bit per tile: 1200 tiles >> 3 gives 150 bytes, plus 1.
        GameScreen.blockedBits = new byte[(40 * 30 >> 3) + 1];
        GameScreen.sprites = new ActorScript[24];
        for (int i = 0; i < 24; i++) {
            GameScreen.sprites[i] = new ActorScript();
        }
        GameScreen.player = GameScreen.sprites[0];
        GameScreen.player.x = 100;
        GameScreen.player.y = 100;
        // Direction 6 faces toward smaller x, where the enemies at 50 and 80 stand; the one at 130
        // is behind.
        GameScreen.player.direction = 6;
        GameScreen.sprites[3] = enemyAt(50, 100);
        GameScreen.sprites[5] = enemyAt(80, 100);
        GameScreen.sprites[7] = enemyAt(130, 100);
        // With range 40 the enemy 20 pixels away is chosen over the one 50 away.
        GameScreen.acquireTarget(40);
        assertSame("the nearer of the two on the side faced", GameScreen.sprites[5], GameScreen.target);
        assertEquals(80, GameScreen.aimX);
        // Flag 64 marks an enemy as knocked out, so the one at 50 is chosen instead.
        GameScreen.sprites[5].flags |= 64;
        GameScreen.acquireTarget(40);
        assertSame("not one knocked out", GameScreen.sprites[3], GameScreen.target);
        GameScreen.sprites[3].colliding = false;
        GameScreen.acquireTarget(40);
        assertNull("not one off the screen", GameScreen.target);
        // With no target, the aim goes the full range ahead: 100 - 40 = 60.
        assertEquals("no target: the aim ahead", 60, GameScreen.aimX);
        GameScreen.sprites[7].flags |= 64;
        GameScreen.player.direction = 0;
        // Direction 0 faces toward smaller y. Row 9 (pixels 72 to 79) is walled between the player
        // at y 100 and 60, so the aim stops at 76.
        GameScreen.blockArea(0, 9, 40, 1);
        GameScreen.acquireTarget(40);
        assertEquals("no target: the aim stops at the wall's centre", 9 * 8 + 4, GameScreen.aimY);
    }

    @Test
    public void anExplosionWithEverySlotTakenGoesOffWithoutItsPieces() {
        // Every slot is active, so the explosion has nowhere to spawn its pieces. It still sets
        // waypointX and resets throwX to -1.
        GameScreen.sprites = new ActorScript[24];
        for (int i = 0; i < 24; i++) {
            GameScreen.sprites[i] = new ActorScript();
            GameScreen.sprites[i].active = true;
        }
        GameScreen.throwX = 10;
        GameScreen.explode(50, 60);
        assertEquals(50, ActorScript.waypointX);
        assertEquals(-1, GameScreen.throwX);
    }

    @Test
    public void healthAtZeroUsesALifeOrEndsTheGame() {
        GameScreen.player = new ActorScript();
        GameScreen.player.extraAnim = new ScriptRunner(ScriptRunner.STATE_MOVE);
        GameScreen.player.health = 150;
        GameScreen.lives = 1;
        GameScreen.phase = 0;
        GameScreen.countdown = 0;
        // Health is capped at 200: 150 + 100 gives 200.
        GameScreen.changeHealth(100);
        assertEquals(200, GameScreen.player.health);
        // Health is clamped at 0. The player goes down (type 9, flag 64), one life is used, and
        // while a life remains the phase and countdown stay 0.
        GameScreen.changeHealth(-250);
        assertEquals(0, GameScreen.player.health);
        assertEquals(9, GameScreen.player.type);
        assertEquals(64, GameScreen.player.flags & 64);
        assertEquals("a life is used", 0, GameScreen.lives);
        assertEquals(0, GameScreen.phase);
        assertEquals(0, GameScreen.countdown);
        // Health changes are ignored while the player is down.
        GameScreen.changeHealth(50);
        assertEquals("no change while down", 0, GameScreen.player.health);

        // lives is already 0, so this fall sets phase 2, an 80-tick countdown and the curtain.
        GameScreen.player = new ActorScript();
        GameScreen.player.extraAnim = new ScriptRunner(ScriptRunner.STATE_MOVE);
        GameScreen.player.health = 10;
        GameScreen.changeHealth(-20);
        assertEquals("no life: the game is over", 2, GameScreen.phase);
        assertEquals(80, GameScreen.countdown);
        assertTrue(GameScreen.curtainShown);
    }
}
