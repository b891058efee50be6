/*
 * Opens help from the main menu and checks its scrolling: down scrolls, the scroll stops once the
 * last line fits above the box's bottom margin, and up returns to the top. It then opens about and
 * finds the JAD's version in its text.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception {
        Game.start();
        // The third main-menu item opens help as menu 4.
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(4, Display2.menuId);
        assertTrue(Display2.menuText.indexOf("#") > 0);
        assertEquals(0, Display2.scrollPos);
        Game.hold(Game.DOWN, 12);
        int scrolled = Display2.scrollPos;
        assertTrue("down scrolls the page", scrolled < 0);
        // A long hold reaches the end, where the down-scroll marker is hidden.
        Game.hold(Game.DOWN, 60);
        assertFalse(Display2.scrollDownShown);
        int end = Display2.scrollPos;
        Game.hold(Game.DOWN, 6);
        assertEquals("no scrolling past the end", end, Display2.scrollPos);
        // Trailing '|' marks are stripped so that the measured bottom is that of the last visible
        // line.
        String text = Display2.menuText;
        int lastChar = text.length() - 1;
        while (text.charAt(lastChar) == '|') {
            lastChar--;
        }
        // Redraws the text on a throwaway image at the final offset; the returned y is the bottom
        // of the last line.
        int below = Display2.drawWrappedLeft(Image.createImage(128, 128).getGraphics(), text.substring(0, lastChar + 1),
                Display2.menuX, end + Display2.menuY, Display2.textWidth, Display2.textY,
                Display2.textY + Display2.textHeight - 20);
        assertTrue("the last line shows in the text box", below <= Display2.textY + Display2.textHeight - 20);
        Game.hold(Game.UP, 80);
        assertEquals(0, Display2.scrollPos);
        // The right soft key returns to the main menu, and three RIGHT presses reach about (menu
        // 3).
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(3, Display2.menuId);
        // Game.launch's JAD sets MIDlet-Version 9.8.7, which about shows as v9.8.7.
        assertTrue(Display2.menuText, Display2.menuText.indexOf("v9.8.7") > 0);
    }
}
