/*
 * A letter shows the envelope icon and no popup until the right soft key opens it, and its popup
 * adds a door key; a sign shows its popup at once and leaves none open once read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MessageTest {
    @Test
    public void aLetterWaitsForTheRightSoftKeyAndASignSpeaksAtOnce() throws Exception {
        Game.start();
        Game.newGame();
        Game.moveTo(28, 50);
        assertTrue("the envelope icon", GameScreen.messageShown);
        assertEquals(1, GameScreen.messageId);
        assertNull(Display2.popupText);
        assertEquals(0, GameScreen.doorKeys);
        Game.key(Game.SOFT_RIGHT);
        assertEquals("信里夹着一把钥匙。", Game.readPopup().replace("|", ""));
        assertEquals("the popup's action: a key", 1, GameScreen.doorKeys);
        assertFalse(GameScreen.messageShown);

        Game.moveTo(276, 47);
        assertEquals("小心，前面有敌人。", Game.readPopup().replace("|", ""));
        assertFalse(GameScreen.popupOpen);
    }
}
