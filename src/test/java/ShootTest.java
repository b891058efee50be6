/*
 * Holding fire near stage 0's enemy, actor 2 of type 17, aims the crosshair at it and shoots until
 * flag 64 marks it knocked out, each shot costing one ammo. With no ammo, fire shows the
 * out-of-ammo popup only the first time and the player stays in type 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShootTest {
    @Test
    public void fireAimsAtTheEnemyEachShotCostsAmmoAndHitsKnockItOut() throws Exception {
        Game.start();
        Game.newGame();
        Game.moveTo(216, 22);
        final ActorScript enemy = Game.actor(2);
        assertEquals(17, enemy.type);
        Game.key(Game.RIGHT);
        int ammo = GameScreen.ammo;
        Game.press(Game.FIRE);
        Game.until("the aim on the enemy", () -> GameScreen.target == enemy && GameScreen.crosshairShown);
        // Running out of ammo also ends the wait, so the asserts below report a failed knock-out.
        Game.until("a knock-out", () -> (enemy.flags & 64) != 0 || GameScreen.ammo == 0);
        Game.release(Game.FIRE);
        assertEquals("knocked out", 4, enemy.animMain.state);
        assertTrue(GameScreen.shotsFired > 0);
        assertEquals("one ammo a shot", ammo - GameScreen.shotsFired, GameScreen.ammo);
        Game.until("the shot's end", () -> GameScreen.player.type == 0);
        assertFalse(GameScreen.crosshairShown);

        GameScreen.ammo = 0;
        Game.key(Game.FIRE);
        assertEquals("没有子弹了！", Game.readPopup().replace("|", ""));
        Game.key(Game.FIRE);
        Game.ticks(4);
        assertNull("the message shows once", Display2.popupText);
        assertEquals(0, GameScreen.player.type);
    }
}
