/*
 * The left soft key pauses a game into the pause menu, where help opens and closes with the right
 * soft key, and the left soft key resumes. Hiding the canvas pauses as well, and the third pause
 * entry quits to the main menu with the pause cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuResumesHelpsAndQuits() throws Exception {
        Game.start();
        Game.newGame();
        Game.key(Game.SOFT_LEFT);
        assertTrue(GameScreen.paused);
        assertEquals(7, Display2.menuId);
        assertEquals("继续", Game.item());
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals("help from the pause menu", 4, Display2.menuId);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(7, Display2.menuId);
        Game.key(Game.SOFT_LEFT);
        assertFalse("resumed", GameScreen.paused);

        DieHard.canvas.hideNotify();
        assertTrue("hiding the canvas pauses", GameScreen.paused);
        DieHard.canvas.showNotify();
        Game.ticks(2);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        assertEquals("返回主菜单", Game.item());
        Game.key(Game.FIRE);
        Game.until("the main menu", () -> GameScreen.screenMode == 4 && GameScreen.levelActive);
        assertFalse(GameScreen.paused);
        assertEquals(0, Display2.menuId);
    }
}
