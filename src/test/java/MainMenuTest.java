/*
 * Checks main-menu navigation: left and right move the selection, fire and the left soft key both
 * open the chosen entry, and the right soft key goes back, doing nothing on the main menu itself.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void arrowsMoveSelectRunsAndRightSoftGoesBack() throws Exception {
        Game.start();
        Game.key(Game.RIGHT);
        assertEquals("设置", Game.item());
        Game.key(Game.RIGHT);
        Game.key(Game.LEFT);
        // Right, left, right leaves the selection one step past settings, on help.
        Game.key(Game.RIGHT);
        assertEquals("帮助", Game.item());
        Game.key(Game.FIRE);
        assertEquals("fire opens help", 4, Display2.menuId);
        assertEquals(51, Display2.menuCode);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Display2.menuId);
        assertEquals("新游戏", Game.item());
        Game.key(Game.RIGHT);
        Game.key(Game.SOFT_LEFT);
        assertEquals("the left soft key selects too", 2, Display2.menuId);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Display2.menuId);
        Game.key(Game.SOFT_RIGHT);
        assertEquals("no back from the main menu", 0, Display2.menuId);
    }
}
