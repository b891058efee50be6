import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The right soft key opens the inventory panel, seen as its dark fill at (40, 70); while it shows,
 * holding right leaves the player in place, and a second press closes it so walking resumes.
 */
public class ViewTest {
    @Test
    public void rightSoftShowsTheInventoryAndClosesIt() throws Exception {
        Game.start();
        Game.newGame();
        assertNotEquals(0x222222, Game.pixel(40, 70));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(GameScreen.inventoryShown);
        assertEquals("the inventory panel", 0x222222, Game.pixel(40, 70));
        int x = GameScreen.player.x;
        Game.hold(Game.RIGHT, 10);
        assertEquals("the world waits", x, GameScreen.player.x);
        Game.key(Game.SOFT_RIGHT);
        assertFalse(GameScreen.inventoryShown);
        assertNotEquals(0x222222, Game.pixel(40, 70));
        Game.hold(Game.RIGHT, 10);
        assertTrue(GameScreen.player.x > x);
    }
}
