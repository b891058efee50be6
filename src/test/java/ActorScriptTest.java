/*
 * Tests how ActorScript eases velocity, stops at walls, turns, casts rays, judges sight, clamps
 * health, knocks enemies out and checks doors. The map, camera, player and door counters are
 * static GameScreen fields that outlive each test, so every test sets the ones it reads, mostly
 * through actorOnMap.
 */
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
        // One bit per tile, as in the packed maps: 36 tiles give 36 >> 3 = 4 bytes, plus one for
        // the remainder.
        GameScreen.blockedBits = new byte[(6 * 6 >> 3) + 1];
        // Tiles are 8 pixels, so this wall spans x 24 to 31 on every row.
        GameScreen.blockArea(3, 0, 1, 6);
        GameScreen.cameraX = 0;
        GameScreen.cameraY = 0;
        GameScreen.player = new ActorScript();
        ActorScript a = new ActorScript();
        a.active = true;
        // 16384 is the stops-at-walls flag; without it update ignores blockedBits.
        a.flags = 16384;
        a.hitRight = 4;
        // Fine positions are pixels times 256; x and y must agree with them before the first
        // update.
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
        // Velocity steps 128 toward the target, then is added to xFine: 128, 256, then 320 capped
        // at the target, so xFine gains 128 + 256 + 320.
        a.update();
        assertEquals(128, a.xVel);
        a.update();
        a.update();
        assertEquals(320, a.xVel);
        assertEquals(4 * 256 + 128 + 256 + 320, a.xFine);
        a.xTarget = 0;
        // Slowing uses the same step: 320 - 128 = 192.
        a.update();
        assertEquals(192, a.xVel);
    }

    @Test
    public void wallsStopTheActorAtTheTileEdge() {
        ActorScript a = actorOnMap(18, 20);
        a.xTarget = a.xVel = 512;
        // 512 fine units are two pixels: 18 moves to 20, whose right edge at 24 meets the wall's
        // first column.
        a.update();
        assertEquals("right edge snapped onto the wall", 24 - 4, a.x);
        assertEquals(0, a.xVel);
        assertEquals(0, a.xTarget);
        assertEquals(1, a.collisionFlags & 1);
        assertTrue(a.flags < 0);

        a = actorOnMap(40, 20);
        a.xTarget = a.xVel = -512;
        // Two pixels per update give 38 and then 36; the third step would cross into the wall and
        // is pulled back to its right side (32) plus 4.
        a.update();
        assertEquals("open floor", 38, a.x);
        assertEquals(0, a.collisionFlags);
        a.update();
        a.update();
        assertEquals("left edge snapped just past the wall", 32 + 4, a.x);
        assertEquals(2, a.collisionFlags & 2);
        assertEquals(0, a.xVel);
    }

    @Test
    public void rotateTurnsTheFacingWithTheMotion() {
        ActorScript a = new ActorScript();
        a.direction = 6;
        a.xTarget = a.xVel = -256;
        // One unit is a quarter turn, two of the eight directions: 6 + 2 wraps to 0, and the
        // westward speed becomes northward, -256 in y.
        a.rotate((byte) 1);
        assertEquals("west, a quarter right: north", 0, a.direction);
        assertEquals(0, a.xTarget);
        assertEquals(-256, a.yTarget);
        assertEquals(-256, a.yVel);
        // -2 is a half turn, 0 - 4 wrapping to 4, and the y speed flips sign.
        a.rotate((byte) -2);
        assertEquals("about: south", 4, a.direction);
        assertEquals(256, a.yTarget);
        assertEquals(256, a.yVel);
    }

    @Test
    public void castRayStopsAtTheFirstBlockedTile() {
        ActorScript a = actorOnMap(4, 20);
        // Columns 0 to 2 are open, so the ray reaches its end and hitX is that end.
        assertTrue(a.castRay(20, 20));
        assertEquals(20, ActorScript.hitX);
        assertFalse(a.castRay(44, 20));
        assertEquals("the wall tile's centre", 3 * 8 + 4, ActorScript.hitX);
        assertTrue("along the wall's side", actorOnMap(20, 4).castRay(20, 40));
    }

    @Test
    public void isInSightNeedsRangeAndTheFacedSide() {
        ActorScript a = actorOnMap(100, 100);
        a.direction = 2;
        // Range 7 admits (140, 90), 40 pixels off, but not (160, 100), 60 pixels off.
        assertTrue(a.isInSight(140, 90, 7));
        assertTrue("straight ahead, level", a.isInSight(100, 120, 7));
        assertFalse("behind", a.isInSight(90, 100, 7));
        assertFalse("out of range", a.isInSight(160, 100, 7));
        a.direction = 3;
        assertTrue(a.isInSight(120, 110, 7));
        assertFalse("a diagonal sees one quadrant", a.isInSight(120, 90, 7));
    }

    @Test
    public void healthClampsAndEnemiesGetKnockedOut() {
        ActorScript a = new ActorScript();
        a.extraAnim = new ScriptRunner(ScriptRunner.STATE_MOVE);
        a.health = 190;
        // 190 + 30 stops at 200, and -250 stops at 0.
        a.adjustHealth(30);
        assertEquals(200, a.health);
        a.adjustHealth(-250);
        assertEquals(0, a.health);
        for (int i = 0; i < 50; i++) {
            a.adjustHealth(-10);
        }
        assertEquals("only enemies are knocked out", 0, a.flags & 64);
        GameScreen.player = new ActorScript();
        GameScreen.player.health = 20;
        a.performAction((byte) 2, (byte) 50, (byte) 0);
        assertEquals("action 2 takes the player's health down to 0", 0, GameScreen.player.health);

        // With the enemy type and flag 8, running out of health sets 64, drops 128, puts the main
        // runner in state 4 and faces direction 0.
        a.type = 17;
        a.flags = 8 | 128 | 4096;
        a.direction = 5;
        for (int i = 0; i < 50 && (a.flags & 64) == 0; i++) {
            a.adjustHealth(-10);
        }
        assertEquals(0, a.health);
        assertEquals(8 | 64 | 4096, a.flags);
        assertEquals(4, a.animMain.state);
        assertEquals(0, a.direction);
        int hits = GameScreen.hitCount;
        // Further damage to a knocked-out enemy adds no hit.
        a.adjustHealth(-10);
        assertEquals("once", hits, GameScreen.hitCount);
    }

    private static int door(int param) {
        ActorScript door = actorOnMap(40, 68);
        door.param = (byte) param;
        door.hitBottom = 8;
        GameScreen.player.y = 80;
        GameScreen.player.hitTop = -4;
        GameScreen.bubbleType = 0;
        door.performAction((byte) 8, (byte) -1, (byte) -1);
        // The door's bottom is 68 + 8; the player's top, -4 from y, is set one pixel above it, so
        // y = 68 + 8 + 4 - 1.
        assertEquals("pushed back out of the door", 68 + 8 + 4 - 1, GameScreen.player.y);
        return (door.flags & 32) != 0 ? 100 + GameScreen.bubbleType : GameScreen.bubbleType;
    }

    /** door() gives the bubble, plus 100 when the door opens. */

    @Test
    public void doorsCheckTheKeyAndTheLevels() {
        // Counters carry over between calls: the key is used up, and attackLevel stays 1 when the
        // level 2 door is tried.
        GameScreen.doorKeys = 0;
        assertEquals("no key", 39, door(1));
        GameScreen.doorKeys = 1;
        assertEquals("the key opens, and is used", 129, door(1));
        assertEquals(0, GameScreen.doorKeys);
        GameScreen.attackLevel = 0;
        assertEquals(40, door(2));
        GameScreen.attackLevel = 1;
        assertEquals(130, door(2));
        assertEquals("level too low", 42, door(3));
        GameScreen.speedLevel = 0;
        assertEquals(41, door(9));
        GameScreen.speedLevel = 1;
        assertEquals(43, door(10));
        GameScreen.speedLevel = 2;
        assertEquals(131, door(10));
        GameScreen.bonusActive = false;
        assertEquals(44, door(15));
        GameScreen.bonusActive = true;
        assertEquals(132, door(15));
        assertEquals("anyone may pass", 100, door(0));
    }
}
