/*
 * Checks how map objects come and go on stage 0: spawnVisible turns the route entries the view
 * reaches into active sprites, and releaseActor writes a sprite back into its entry so it is free
 * again, counts down to a respawn or retires. Both tests share one started game and reload the
 * level first.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Spawning and releasing map objects, with the running MIDlet's object table and scripts. */
public class WorldTest {
    @BeforeClass
    public static void game() throws Exception {
        Game.start();
    }

    /**
     * routeTable holds pairs whose first value is a column, and a pair's index is its route's
     * index: a column at table position 6 gives route 3. Returns -1 when no pair names the column.
     */
    private static int routeIndex(int column) {
        for (int i = 0; i < GameScreen.routeTable.length; i += 2) {
            if (GameScreen.routeTable[i] == column) {
                return i >> 1;
            }
        }
        return -1;
    }

    private static byte[] route(int column) {
        return GameScreen.routes[routeIndex(column)];
    }

    /**
     * Resets to stage 0's map, sprites and draw queue with the view at the top-left, so each test
     * spawns from the same state.
     */
    private static void level() {
        GameScreen.stage = 0;
        GameScreen.loadMap("m0");
        GameScreen.createSprites();
        GameScreen.initDrawQueue();
        GameScreen.cameraX = GameScreen.cameraY = 0;
    }

    @Test
    public void spawnVisibleSpawnsWhatTheViewReaches() {
        level();
        GameScreen.spawnVisible(true);
        // A route lists its column's objects as three bytes each: row, type, then a state that is
        // 0 when free, 1 when spawned, a countdown or -1 when retired, as these tests show.
        assertArrayEquals("the key (row 4) is spawned; the start stays used", new byte[]{4, 4, 1}, route(9));
        assertEquals("column 30, the enemy, is beyond the view", 0, route(30)[2 + 3]);
        int spawned = 0;
        for (int i = 0; i < 24; i++) {
            if (GameScreen.sprites[i].active) {
                spawned++;
            }
        }
        GameScreen.spawnVisible(true);
        int again = 0;
        for (int i = 0; i < 24; i++) {
            if (GameScreen.sprites[i].active) {
                again++;
            }
        }
        assertEquals("used entries are not spawned twice", spawned, again);
        // The view's left edge at (30 - 12) * 8 = 144 pixels puts column 30 at the edge that
        // spawnVisible(false) fills.
        GameScreen.cameraX = (30 - 12) * 8;
        GameScreen.spawnVisible(false);
        assertEquals("the column at the view's new edge", 1, route(30)[2 + 3]);
    }

    @Test
    public void releaseActorWritesTheRouteEntryBack() {
        level();
        GameScreen.spawnVisible(true);
        ActorScript key = null;
        for (int i = 0; i < 24; i++) {
            if (GameScreen.sprites[i].active && GameScreen.sprites[i].groupId == 4) {
                key = GameScreen.sprites[i];
            }
        }
        assertEquals(4096, key.flags);
        assertEquals(9 * 8 + 4, key.x);
        key.groupId = 6;
        GameScreen.releaseActor(key);
        assertFalse(key.active);
        assertArrayEquals("free again, respawning as its new type", new byte[]{4, 6, 0}, route(9));

        ActorScript a = GameScreen.spawnActor(2, 9, 4, routeIndex(9), 0, true);
        // Flags 64 and 4 leave a countdown of 60, 64 alone retires the entry, and 256 keeps the
        // actor active.
        a.flags |= 64 | 4;
        GameScreen.releaseActor(a);
        assertEquals("knocked out, respawning: a countdown", 60, route(9)[2]);
        a = GameScreen.spawnActor(2, 9, 4, routeIndex(9), 0, true);
        a.flags |= 64;
        GameScreen.releaseActor(a);
        assertEquals("knocked out: retired", -1, route(9)[2]);
        a = GameScreen.spawnActor(2, 9, 4, routeIndex(9), 0, true);
        a.flags |= 256;
        GameScreen.releaseActor(a);
        assertTrue("flag 256 is never released", a.active);
        assertNull("types never spawned", GameScreen.spawnActor(109, 0, 0, -1, -1, false));
    }
}
