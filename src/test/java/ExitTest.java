/*
 * Picks the main menu's fifth item and checks that the exit screen (screen and paint mode 7) shows
 * first. The MIDlet ends only after at least five seconds, with its loop stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitShowsItsScreenThenTheMidletEnds() throws Exception {
        Game.start();
        for (int i = 0; i < 4; i++) {
            Game.key(Game.RIGHT);
        }
        assertEquals("退出", Game.item());
        long start = System.currentTimeMillis();
        Game.key(Game.FIRE);
        assertEquals(7, GameScreen.screenMode);
        assertEquals(7, GameScreen.paintMode);
        // The MIDlet's end is seen when DieHard.canvas becomes null.
        Game.until("the MIDlet's end", () -> DieHard.canvas == null);
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertFalse(GameScreen.running);
    }
}
