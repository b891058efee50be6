/*
 * After one level skip, continue opens stage select on stage 1; moving right picks stage 0, which
 * starts without lowering the saved progress. New game then asks before overwriting, and
 * confirming clears the progress and the save and starts stage 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageSelectTest {
    @Test
    public void stageSelectStartsAStageReachedAndNewGameAsksBeforeWiping() throws Exception {
        Game.start();
        Game.cheat();
        Game.newGame();
        Game.skipLevel();
        Game.quitToMenu();
        assertEquals("继续", Game.item());
        Game.key(Game.FIRE);
        assertEquals(10, Display2.menuId);
        // The selected entry's value is the stage it starts: 1, then 0 after right.
        assertEquals(1, Display2.menuScripts[10][Display2.selIndex]);
        Game.key(Game.RIGHT);
        assertEquals(0, Display2.menuScripts[10][Display2.selIndex]);
        Game.key(Game.SOFT_LEFT);
        Game.until("stage 0", () -> GameScreen.screenMode == 5 && GameScreen.player != null && GameScreen.needsRedraw);
        assertEquals(0, GameScreen.stage);
        assertEquals(1, Display2.progress);
        Game.ticks(2);
        Game.quitToMenu();
        Game.key(Game.RIGHT);
        assertEquals("新游戏", Game.item());
        Game.key(Game.FIRE);
        assertEquals("overwrite the save?", 8, Display2.menuId);
        Game.key(Game.FIRE);
        Game.until("a new game", () -> GameScreen.screenMode == 5 && GameScreen.player != null);
        assertEquals(0, Display2.progress);
        assertFalse(Display2.hasSave);
        assertEquals(0, GameScreen.stage);
    }
}
