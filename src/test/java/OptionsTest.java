/*
 * Opens settings from the main menu, where fire flips sound on and hints off, then resets to
 * defaults and reloads the save to show both settings were stored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndHintsToggleShowAndPersist() throws Exception {
        Game.start();
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(2, Display2.menuId);
        assertEquals("声音", Game.item());
        assertEquals(0, Display2.musicOn);
        Game.key(Game.FIRE);
        assertEquals(1, Display2.musicOn);
        Game.key(Game.RIGHT);
        assertEquals("提示", Game.item());
        assertEquals(1, Display2.hintOn);
        Game.key(Game.FIRE);
        assertEquals(0, Display2.hintOn);
        // Each setting is 0 or 1, so its label is text 96 or 97.
        assertEquals("开", Display2.texts[96 + Display2.musicOn]);
        assertEquals("关", Display2.texts[96 + Display2.hintOn]);
        // What a restart does: defaults, then the record store.
        Display2.resetState();
        Display2.loadSave();
        assertEquals(1, Display2.musicOn);
        assertEquals(0, Display2.hintOn);
    }
}
