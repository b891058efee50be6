/*
 * A new game starts stage 0 with the player at tile (3, 2), eight pixels a tile; holding right
 * walks and scrolls the view until a wall stops the player, who then stands still. Moving to the
 * map's far corner checks that the view stops at the map's edges and draws to the last tile.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void stageZeroStartsAndThePlayerWalksUntilAWall() throws Exception {
        Game.start();
        Game.newGame();
        assertEquals(0, GameScreen.stage);
        assertEquals(3 * 8, GameScreen.player.x);
        assertEquals(2 * 8, GameScreen.player.y);
        Game.hold(Game.RIGHT, 10);
        assertTrue("walking right", GameScreen.player.x > 30);
        assertEquals(2, GameScreen.player.direction);
        Game.hold(Game.RIGHT, 70);
        // Column 24 begins at pixel 192, and the player stops 4 short of it, at 188.
        assertEquals("stopped by the wall in column 24", 24 * 8 - 4, GameScreen.player.x);
        assertTrue("the view scrolls", GameScreen.cameraX > 0);
        Game.ticks(4);
        int x = GameScreen.player.x;
        Game.ticks(4);
        assertEquals("standing still", x, GameScreen.player.x);
        assertEquals(0, GameScreen.player.type);

        Game.moveTo(GameScreen.mapPixelWidth - 4, GameScreen.mapPixelHeight - 4);
        // The view on the map's corner, as a level whose start lies there snaps it.
        GameScreen.cameraX = GameScreen.targetCamX;
        GameScreen.cameraY = GameScreen.targetCamY;
        assertEquals(GameScreen.mapPixelWidth - 80, GameScreen.cameraX);
        assertEquals(GameScreen.mapPixelHeight - 88, GameScreen.cameraY);
        assertEquals("the view at the map's corner, drawn to its last tile", 0x83856d, Game.pixel(79, 87));
    }
}
