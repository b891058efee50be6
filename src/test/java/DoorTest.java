/*
 * Puts the player above each of three doors on stage 0 and walks down, checking that each door
 * shows its own bubble and stays shut. It then takes a key and walks through the first door, which
 * uses the key up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DoorTest {
    /**
     * Starts at y 56, just above tile row 8 (pixels 64 to 71), and walks down for 8 ticks. The
     * door must stay blocked and keep the player above y 64.
     */
    private static void bump(int x, int bubble) throws Exception {
        Game.moveTo(x, 56);
        GameScreen.bubbleType = 0;
        Game.hold(Game.DOWN, 8);
        assertEquals(bubble, GameScreen.bubbleType);
        assertTrue("still blocked", GameScreen.isBlocked(x / 8, 8));
        assertTrue(GameScreen.player.y < 64);
    }

    @Test
    public void doorsSayWhatTheyNeedAndOpenWithIt() throws Exception {
        Game.start();
        Game.newGame();
        // Waits until the stage's hint bubble is over, so it does not hide the door's bubble.
        Game.until("the stage's hint bubble", () -> GameScreen.hintTimer == -1);
        bump(40, 39);
        bump(96, 40);
        bump(152, 41);
        // Walking down from (76, 30) picks up one key.
        Game.moveTo(76, 30);
        Game.hold(Game.DOWN, 6);
        assertEquals(1, GameScreen.doorKeys);
        Game.moveTo(40, 56);
        Game.hold(Game.DOWN, 12);
        // Bubble 29 shows, the key is used, and both doorway tiles are cleared, so the player gets
        // past row 8.
        assertEquals("the key opens it", 29, GameScreen.bubbleType);
        assertEquals(0, GameScreen.doorKeys);
        assertFalse(GameScreen.isBlocked(4, 8));
        assertFalse(GameScreen.isBlocked(5, 8));
        assertTrue("through the doorway", GameScreen.player.y > 72);
    }
}
