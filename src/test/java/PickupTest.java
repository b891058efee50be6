/*
 * Collects stage 0's pickups and checks each counter: ammo lies just below the start, then a row
 * to the right gives health, grenades, a key and attack and speed upgrades, and further on a life
 * and a bonus that shows a timed popup.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PickupTest {
    @Test
    public void eachKindOfPickupCountsAndSaysSo() throws Exception {
        Game.start();
        Game.newGame();
        // Health is set to 100 so the pickup's 50 gives exactly 150.
        GameScreen.player.health = 100;
        Game.hold(Game.DOWN, 9);
        assertEquals("ammo", 50, GameScreen.ammo);
        StringBuffer popups = new StringBuffer();
        // Right is released at each popup so it is read before walking on; three of the pickups
        // open one.
        while (GameScreen.player.x < 120) {
            Game.press(Game.RIGHT);
            Game.until("a pickup", () -> Display2.popupText != null || GameScreen.player.x >= 120);
            Game.release(Game.RIGHT);
            if (Display2.popupText != null) {
                popups.append(Game.readPopup().replace("|", "")).append(' ');
            }
        }
        assertEquals("health", 150, GameScreen.player.health);
        assertEquals("grenades", 4, GameScreen.grenades);
        assertEquals("key", 1, GameScreen.doorKeys);
        assertEquals("attack", 1, GameScreen.attackLevel);
        assertEquals("speed", 1, GameScreen.speedLevel);
        assertEquals("你拿到了手雷：按0键扔出，按住0键瞄准。 攻击等级提升！ 速度等级提升！ ", popups.toString());

        Game.moveTo(152, 60);
        Game.hold(Game.DOWN, 14);
        Game.moveTo(140, 84);
        Game.hold(Game.RIGHT, 6);
        assertEquals("life", 4, GameScreen.lives);
        Game.hold(Game.RIGHT, 6);
        assertTrue("bonus", GameScreen.bonusActive);
        assertTrue("a timed popup", Display2.popupTimed);
        assertEquals("你得到了通行证！", Display2.popupText.replace("|", ""));
    }
}
