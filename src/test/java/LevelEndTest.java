/*
 * Clears stage 0 from a new game: freeing both hostages raises the stage's message, which waits
 * for the right soft key, and walking up into the exit starts the iris, moves on to stage 1 and
 * saves that progress, so continue then opens stage select listing the stages reached.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void rescuesOpenTheExitWhichClearsTheLevel() throws Exception {
        Game.start();
        Game.newGame();
        assertEquals(2, GameScreen.hostagesLeft);
        Game.moveTo(34, 86);
        assertEquals("人质获救了！", Game.readPopup().replace("|", ""));
        Game.moveTo(100, 86);
        Game.readPopup();
        assertEquals(0, GameScreen.hostagesLeft);
        Game.until("the stage's message", () -> GameScreen.messageShown);
        assertEquals(17, GameScreen.messageId);
        Game.key(Game.SOFT_RIGHT);
        assertEquals("read with the right soft key", "所有目标已完成，去出口！", Game.readPopup().replace("|", ""));
        assertFalse(GameScreen.messageShown);

        Game.moveTo(248, 20);
        Game.press(Game.UP);
        Game.until("the iris", () -> GameScreen.countdown > 0 && GameScreen.phase == 0);
        Game.release(Game.UP);
        Game.stage(1);
        assertEquals(1, Display2.progress);
        // Progress is zeroed in memory first, so the 1 that loadSave restores must come from the
        // stored save.
        Display2.progress = 0;
        Display2.loadSave();
        assertEquals("saved", 1, Display2.progress);
        assertTrue(Display2.hasSave);

        Game.ticks(4);
        Game.quitToMenu();
        assertEquals(1, Display2.menuId);
        assertEquals("继续", Game.item());
        Game.key(Game.FIRE);
        assertEquals(10, Display2.menuId);
        assertArrayEquals("stage select lists the stages reached", new byte[]{52, 0x32, 119, 1, 119, 0},
                Display2.menuScripts[10]);
    }
}
