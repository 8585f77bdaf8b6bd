/*
 * Plays game mode 2 until the fortress is destroyed and checks that its score reaches both the
 * in-memory best and the scores store. It then opens game mode 3, once while it is locked and once
 * after a pause-screen code unlocks it. Every step goes through key presses and waits on the
 * game's static fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: game mode 2 (level 32) with its score in the high scores; game mode 3 locked, then level 33 and its units. */
public class GameModesTest {

    @Test
    public void modeTwoScoresAndModeThreeIsLockedUntilUnlocked() {
        GameHost.toMainMenu(false);
        GameHost.choose(1);
        // In the play menu, row 3 starts mode 2 and row 4 mode 3, as the later asserts on gameMode
        // show.
        GameHost.choose(3);
        GameHost.waitFor("level 32", () -> GameScreen.state == 11 && GameScreen.loader == null);
        assertEquals(2, GameScreen.gameMode);
        assertEquals(32, GameScreen.player.mapIndex);
        assertEquals(16, GameScreen.world.getLevelType());
        GameHost.playLevel(true);
        GameHost.waitFor("an attacker shot down", () -> {
            GameHost.aimAndFire();
            return GameScreen.player.killCount > 0;
        });
        // The count is set through between, and ten frames pass so the level runs with it before
        // the fortress is destroyed.
        GameHost.between(() -> GameScreen.player.killCount = 420); // enough kills for every attacker type
        int frame = GameScreen.frameCount;
        GameHost.waitFor("the level going on", () -> GameScreen.frameCount > frame + 10, 5000);
        assertTrue(GameHost.pauseCode(GameHost.DESTROY));
        GameHost.waitFor("the results when the fortress falls", () -> GameHost.menu(14), 10000);
        int score = GameScreen.player.distance;
        assertTrue(score > 0);
        assertEquals("the best score of mode 2", score, GameScreen.topScoreMode2);
        byte[] scores = GameHost.record(0);
        // Offsets 9 and 10 hold the mode 2 score as a big-endian short, after three 3-byte
        // campaign entries. For example, 500 is stored as 1, 244.
        assertEquals("in RECSTR0", score, (scores[9] & 255) << 8 | scores[10] & 255);
        GameHost.press(GameHost.FIRE);
        assertTrue("back to the main menu", GameHost.menu(0));

        GameHost.choose(1);
        GameHost.choose(4);
        assertTrue("mode 3 is locked", GameHost.menu(11));
        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue(GameHost.pauseCode(GameHost.UNLOCK_MODE3));
        assertEquals(1, GameScreen.unlockFlags0);
        assertTrue(GameHost.menu(1));
        GameHost.choose(4);
        GameHost.waitFor("level 33", () -> GameScreen.state == 11 && GameScreen.loader == null);
        assertEquals(3, GameScreen.gameMode);
        assertEquals(33, GameScreen.player.mapIndex);
        assertEquals(15, GameScreen.world.getLevelType());
        assertEquals("its enemy units", 7, Enemy.units.length);
        assertSame("the first comes first", Enemy.units[0], GameScreen.enemy);
    }
}
