/*
 * Destroys the fortress with a pause-screen code in level 1 of the first campaign. It then checks
 * that the loss menu's left soft key reloads the same level from checkpoint 0 at full health.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the fortress destroyed, menu 16 restarts the level from its checkpoint. */
public class LoseLevelTest {

    @Test
    public void lostLevelRestartsFromTheCheckpoint() {
        GameHost.toMainMenu(false);
        GameHost.campaignMenu();
        GameHost.choose(2);
        GameHost.press(GameHost.RIGHT_SOFT); // level 1
        GameHost.playLevel(true);
        assertTrue(GameHost.pauseCode(GameHost.DESTROY));
        GameHost.waitFor("the level lost", () -> GameHost.menu(16), 10000);
        assertTrue(GameScreen.player.getHealthPercent() <= 0);
        // State 10 is expected while the loss menu shows.
        assertEquals(10, GameScreen.state);

        GameHost.press(GameHost.LEFT_SOFT);
        assertFalse(GameMidlet.inMenu);
        GameHost.waitFor("the level again", () -> GameScreen.state == 11 && GameScreen.loader == null, 10000);
        assertEquals(1, GameScreen.player.mapIndex);
        // Only the low 16 bits of checkpoint are compared.
        assertEquals(0, GameScreen.player.checkpoint & 0xFFFF);
        assertEquals("repaired", 100, GameScreen.player.getHealthPercent());
        GameHost.playLevel(true);
    }
}
