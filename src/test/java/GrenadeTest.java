/*
 * On stage 0, uses the grenade key both ways. A tap throws at once and the blast knocks out the
 * nearby enemy. A hold enters aiming, where the arrows move the aim and a second '0' cancels
 * without spending a grenade. A throw aimed on the player hurts the player by 60.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GrenadeTest {
    @Test
    public void tapThrowsAtTheAimHoldAimsAndTheExplosionHurts() throws Exception {
        Game.start();
        Game.newGame();
        // Two grenades: one for the tap and one for the last throw.
        GameScreen.grenades = 2;
        Game.moveTo(216, 22);
        // The nearest type-2 actor, whose flag 64 marks the knock-out.
        final ActorScript enemy = Game.actor(2);
        Game.key(Game.RIGHT);
        Game.key('0');
        Game.until("the throw", () -> GameScreen.grenades == 1);
        Game.until("the explosion's knock-out", () -> (enemy.flags & 64) != 0);

        Game.until("standing", () -> GameScreen.player.type == 0);
        Game.press('0');
        // Holding '0' switches the player to type 5, with the aim starting 8 pixels right of the
        // player.
        Game.until("aiming", () -> GameScreen.player.type == 5);
        Game.release('0');
        assertEquals(GameScreen.player.x + 8, GameScreen.aimX);
        Game.hold(Game.LEFT, 3);
        assertTrue("the arrows move the aim", GameScreen.aimX < GameScreen.player.x + 8);
        Game.key('0');
        assertEquals("0 cancels", 0, GameScreen.player.type);
        assertEquals(1, GameScreen.grenades);

        // The first blast's cooldown must end, or the second blast would not take health.
        Game.until("the blast's cooldown", () -> GameScreen.hitCooldown == 0);
        final int health = GameScreen.player.health;
        Game.press('0');
        Game.until("aiming", () -> GameScreen.player.type == 5);
        Game.release('0');
        Game.press(Game.LEFT);
        Game.until("the aim on the player", () -> GameScreen.aimX <= GameScreen.player.x);
        Game.release(Game.LEFT);
        Game.key(Game.FIRE);
        Game.until("the throw", () -> GameScreen.grenades == 0);
        Game.until("the blast on the player", () -> GameScreen.player.health == health - 60);
    }
}
