/*
 * Launches the MIDlet and follows its start: a 64-pixel-wide splash on a white screen, then the
 * loading screen with its texts 103 and 104 and the logo, then the main menu on new game, by which
 * point the splash image has been dropped and the logo drawn.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenLoadingThenMainMenu() throws Exception {
        Game.launch();
        Game.until("the splash", () -> GameScreen.paintMode == 1 && GameScreen.splashImage != null);
        assertEquals(64, GameScreen.splashImage.getWidth());
        assertEquals("the splash on a white screen", 0xffffff, Game.pixel(2, 2));
        assertEquals(0xf08000, Game.pixel(64, 64));
        Game.until("the loading screen", () -> GameScreen.paintMode == 0 && GameScreen.drawReady && GameScreen.logoImage != null);
        assertFalse(Display2.texts[103].trim().isEmpty());
        assertFalse(Display2.texts[104].trim().isEmpty());
        Game.until("the main menu", () -> GameScreen.screenMode == 4 && GameScreen.levelActive);
        assertNull("the splash is dropped", GameScreen.splashImage);
        assertTrue("loading steps drive the logo reveal", GameScreen.logoTarget > 10);
        assertNotNull(GameScreen.logoImage);
        assertEquals(0, Display2.menuId);
        assertEquals(50, Display2.menuCode);
        assertEquals("新游戏", Game.item());
        assertEquals("the logo", 0xc01010, Game.pixel(64, 60));
    }
}
