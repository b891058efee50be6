/*
 * Holding # at a usable object shows a filling gauge, puts the player in type 2 and ends with the
 * object's result, here 25 ammo, after which its actor is gone. A second object gives only bubble
 * 45, and on the next stage the one objective is cleared by use, setting flagObjectivesDone and
 * bubble 74.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UseTest {
    @Test
    public void holdingPoundFillsTheGaugeAndTheObjectGivesItsResult() throws Exception {
        Game.start();
        Game.cheat();
        Game.newGame();
        Game.moveTo(180, 84);
        assertEquals("the first time: how to use it", "按住#键使用物品。", Game.readPopup().replace("|", ""));
        final int ammo = GameScreen.ammo;
        Game.press('#');
        Game.until("the gauge", () -> GameScreen.gaugeShown && GameScreen.gaugeValue > 20);
        assertEquals(2, GameScreen.player.type);
        Game.until("an item: ammo", () -> GameScreen.ammo == ammo + 25);
        Game.release('#');
        Game.ticks(2);
        assertFalse(GameScreen.gaugeShown);
        assertNull("the object is used up", Game.actor(20));

        Game.moveTo(212, 84);
        Game.press('#');
        Game.until("a message: nothing there", () -> GameScreen.bubbleType == 45 && GameScreen.bubbleTimer > 0);
        Game.release('#');

        Game.skipLevel();
        assertEquals(1, GameScreen.objectivesLeft);
        Game.moveTo(36, 68);
        Game.press('#');
        Game.until("one objective done", () -> GameScreen.objectivesLeft == 0);
        Game.release('#');
        assertTrue((GameScreen.stateFlags & GameScreen.flagObjectivesDone) != 0);
        assertEquals(74, GameScreen.bubbleType);
    }
}
