import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9 on a saved campaign's boss level, its intro skipped: results, the upgrade shop (a purchase raises the upgrade, never past its maximum)
 * and the next level, saved in RECSTR2 with what the save held (the save's round trip).
 */
public class WinLevelTest {

    /**
     * Runs once, before the menu reads the campaign save.
     */
    @BeforeClass
    public static void previousRun() {
        // stage 2 with 15 kills in total (stage 3 needs 15), level 15 of the second campaign, walls at their maximum
        GameHost.preset(2, GameHost.save(2, 15, 15, 123, 0, 1, 3, 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void resultsThenTheShopThenTheNextLevelSaved() {
        GameHost.toMainMenu(false);
        GameHost.campaignMenu();
        GameHost.choose(2); // continue
        // Waiting for the loader to clear as well keeps the checks below off a half-loaded level.
        GameHost.waitFor("the saved level", () -> GameScreen.state == 11 && GameScreen.loader == null);
        Fortress player = GameScreen.player;
        assertEquals(15, player.mapIndex);
        assertEquals(2, player.level);
        assertEquals(15, player.distance);
        assertEquals(123, player.gold);
        assertEquals(1, GameScreen.campaignIndex);
        assertArrayEquals(new int[] {3, 0, 0, 0, 0, 0, 0}, player.upgradeLevels);

        GameHost.playLevel(true);
        assertTrue("the war machine is there to fight", GameScreen.enemy.alive);
        assertTrue(GameHost.pauseCode(GameHost.FINISH_LEVEL));
        GameHost.waitFor("the results", () -> GameHost.menu(14), 5000);
        // The score was 15 before this level, so it grows by exactly the level's kills.
        int score = player.distance, kills = player.killCount;
        assertTrue("the level's kills are added to the score", score == 15 + kills);
        assertEquals("the fortress reached stage 3", 3, player.level);
        assertTrue(player.levelUp);
        assertTrue(GameHost.screenText().contains("\n" + score + "\n"));

        GameHost.press(GameHost.FIRE);
        assertTrue("a new stage opens the shop", GameHost.menu(15));
        assertEquals("walls selected", 1, GameHost.selected());
        // Walls start at their maximum of 3, so this press must buy nothing.
        GameHost.press(GameHost.FIRE);
        assertEquals("walls stay at their maximum", 3, player.upgradeLevels[0]);
        assertFalse("nothing bought", GameScreen.inputLocked);
        GameHost.press(GameHost.RIGHT);
        assertEquals("cooling selected", 2, GameHost.selected());
        GameHost.press(GameHost.FIRE);
        assertEquals("cooling bought", 1, player.upgradeLevels[2]);
        GameHost.press(GameHost.FIRE);
        assertEquals("one purchase per stage", 1, player.upgradeLevels[2]);

        GameHost.waitFor("the next level", () -> GameScreen.state == 11 && GameScreen.loader == null, 15000);
        assertEquals(16, GameScreen.player.mapIndex);
        // Gold stays 123, the fifth field now holds the level's kills, and cooling reads 1.
        assertArrayEquals("saved by continueGame", GameHost.save(3, 16, score, 123, kills, 1, 3, 0, 1, 0, 0, 0, 0), GameHost.record(2));
    }
}
