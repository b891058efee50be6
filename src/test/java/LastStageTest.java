import static org.junit.Assert.*;

import org.junit.Test;

public class LastStageTest {
    @Test
    public void theLastExitShowsTheGameCompleteScreenThenTheMenu() throws Exception {
        Game.start();
        Game.cheat();
        Game.newGame();
        Game.skipLevel();
        Game.skipLevel();
        assertEquals(2, GameScreen.stage);
        GameScreen.stateFlags |= 3;
        Game.moveTo(256, 20);
        Game.hold(Game.UP, 6);
        Game.until("the game-complete screen", () -> GameScreen.screenMode == 6 && GameScreen.scratch == 133);
        assertEquals(6, GameScreen.phase);
        assertEquals("恭喜通关！", Display2.texts[133]);
        Game.until("the main menu", () -> GameScreen.screenMode == 4 && GameScreen.levelActive);
    }
}
