/*
 * Types the cheat digits on the main menu and checks that only the eighth key unlocks the cheat.
 * It then starts a game, picks the pause menu's added item to jump to stage 1, and holds '*' to
 * check that every stat is filled.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest {
    @Test
    public void cheatKeysAddSkipLevelToThePauseMenuAndHoldingStarGivesFullStats() throws Exception {
        Game.start();
        // The first seven of the eight cheat keys; the flag must still be off after them.
        int[] keys = {'3', '9', '6', '2', '6', '4', '8'};
        for (int i = 0; i < keys.length; i++) {
            Game.key(keys[i]);
        }
        assertFalse(GameScreen.cheatUnlocked);
        Game.key('3');
        assertTrue(GameScreen.cheatUnlocked);
        // Five LEFT presses bring the selection back to the first item, so the left soft key in
        // newGame starts a new game.
        for (int i = 0; i < 5; i++) {
            Game.key(Game.LEFT);
        }
        Game.newGame();
        Game.key(Game.SOFT_LEFT);
        // With the cheat unlocked, the pause menu opens as menu 9 rather than 7.
        assertEquals(9, Display2.menuId);
        Game.key(Game.RIGHT);
        // Two RIGHT presses reach the third item, the one the cheat adds.
        Game.key(Game.RIGHT);
        assertEquals("跳过本关", Game.item());
        Game.key(Game.FIRE);
        Game.stage(1);
        assertEquals(1, Display2.progress);
        // The colour at this pixel differs between the two maps, so it shows that the new map is
        // drawn and not the old one.
        assertEquals("the new map's wall, where the last map had floor", 0x62858c, Game.pixel(12, 52));
        // '*' is held for 155 ticks; the stats asserted below are read only after that.
        Game.hold('*', 155);
        // Both low bits of stateFlags must be set; any other bits are ignored.
        assertEquals(3, GameScreen.stateFlags & 3);
        assertEquals(5, GameScreen.doorKeys);
        assertEquals(5, GameScreen.attackLevel);
        assertEquals(5, GameScreen.speedLevel);
        assertEquals(100, GameScreen.ammo);
        assertEquals(15, GameScreen.grenades);
    }
}
