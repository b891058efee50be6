/*
 * Plays to the last stage through the Game helpers: with cheats on, three level skips from stage 0
 * reach stage 4, one rescue there opens the exit, and walking up through it shows the
 * game-complete text and then the main menu. Skipping stage 4 again from stage select also returns
 * to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LastStageTest {
    @Test
    public void stageFourIsTheLastStageItsExitShowsTheGameCompleteScreenThenTheMenu() throws Exception {
        Game.start();
        Game.cheat();
        Game.newGame();
        Game.skipLevel();
        Game.skipLevel();
        Game.skipLevel();
        // Three skips end on stage 4, passing over stage 3.
        assertEquals("stage 3 is skipped", 4, GameScreen.stage);
        assertEquals("one hostage", 1, GameScreen.hostagesLeft);
        Game.moveTo(68, 38);
        assertEquals("人质获救了！", Game.readPopup().replace("|", ""));
        Game.moveTo(48, 20);
        Game.hold(Game.UP, 6);
        Game.until("the game-complete screen", () -> GameScreen.screenMode == 6 && GameScreen.scratch == 133);
        assertEquals(6, GameScreen.phase);
        assertEquals("恭喜通关！", Display2.texts[133]);
        Game.until("the main menu", () -> GameScreen.screenMode == 4 && GameScreen.levelActive);

        assertEquals("继续", Game.item());
        Game.key(Game.FIRE);
        assertEquals("stage select's top entry", 3, Display2.menuScripts[10][Display2.selIndex]);
        Game.key(Game.SOFT_LEFT);
        Game.stage(4);
        Game.ticks(2);
        Game.skipLevel();
        assertEquals("skip level on the last stage goes to the main menu", "继续", Game.item());
    }
}
