/*
 * Stands the player by an enemy on stage 0, checking the damage of one shot, how the player
 * recovers from a hit, and the loss of a life on going down. With no life left, a second fall goes
 * through the game-over screen back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest {
    @Test
    public void enemiesHurtThePlayerWhoRevivesWithALifeAndOtherwiseTheGameIsOver() throws Exception {
        Game.start();
        Game.newGame();
        // One life, so the first fall revives the player and the second ends the game.
        GameScreen.lives = 1;
        Game.key(Game.UP);
        Game.moveTo(216, 22);
        Game.until("the enemy's shot", () -> GameScreen.player.health < 200);
        // One enemy shot takes 33 off the full 200.
        assertEquals(200 - 33, GameScreen.player.health);
        Game.until("the hurt's frame", () -> GameScreen.player.sprite == 11);
        // DOWN is held through the hurt animation, so the player must come out of it walking (type
        // 1).
        Game.press(Game.DOWN);
        Game.until("the hurt's end", () -> GameScreen.player.type != 7);
        Game.release(Game.DOWN);
        assertEquals("hurt while walking down: walks on", 1, GameScreen.player.type);
        Game.until("standing", () -> GameScreen.player.type == 0);
        // Health 1, so the next hit puts the player down (type 9).
        GameScreen.player.health = 1;
        Game.until("down", () -> GameScreen.player.type == 9);
        assertEquals("the life is used", 0, GameScreen.lives);
        assertEquals(0, GameScreen.phase);
        Game.until("revived", () -> GameScreen.player.type == 0);
        assertEquals(200, GameScreen.player.health);
        // Reviving restores full health and clears flag 64.
        assertEquals(0, GameScreen.player.flags & 64);

        // The enemy must be able to hit again before the second fall.
        Game.until("the enemy ready again", () -> GameScreen.hitCooldown == 0);
        GameScreen.player.health = 1;
        Game.until("down", () -> GameScreen.player.type == 9);
        assertEquals("no life left", 2, GameScreen.phase);
        // The game-over screen is mode 6 showing text 112, and it goes on by itself to the main
        // menu.
        Game.until("the game-over screen", () -> GameScreen.screenMode == 6 && GameScreen.scratch == 112);
        assertEquals("游戏结束", Display2.texts[112]);
        Game.until("the main menu", () -> GameScreen.screenMode == 4 && GameScreen.levelActive);
    }
}
