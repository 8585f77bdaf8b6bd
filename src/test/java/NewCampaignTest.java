/*
 * Starts a new campaign over a preset save and follows the menus to the first level. It checks
 * that declining the delete keeps the save and that accepting it removes it. It also checks that
 * the locked third campaign refuses to start, and that skipping the training loads map 1 with a
 * fresh fortress.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: a new campaign, over the save a previous run left, up to the chosen first level being played. */
public class NewCampaignTest {

    @BeforeClass
    public static void previousRun() {
        // A save in store 2 makes the campaign menu show continue and new game (menu 7) instead of
        // the campaign list.
        GameHost.preset(2, GameHost.save(1, 4, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void asksBeforeDeletingTheSaveThenLoadsTheChosenFirstLevel() {
        GameHost.toMainMenu(false);
        GameHost.campaignMenu();
        assertTrue("with a save, continue or new game", GameHost.menu(7));
        GameHost.choose(3);
        assertTrue("new game asks before the save is deleted", GameHost.menu(13));
        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue("no goes back", GameHost.menu(7));
        assertNotNull("and keeps the save", GameHost.record(2));

        GameHost.choose(3);
        GameHost.press(GameHost.LEFT_SOFT);
        assertTrue("yes: the campaigns", GameHost.menu(8));
        assertNull("the save is deleted", GameHost.record(2));
        String campaigns = GameHost.screenText();
        assertTrue(campaigns, campaigns.contains("Recruit\nVeteran\nElite"));
        // In menu 8, row r picks campaign r minus 2: row 3 gave index 1 above, and row 4 is the
        // locked third.
        GameHost.choose(4);
        assertTrue("the third campaign is locked", GameHost.menu(12));
        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue(GameHost.menu(8));

        GameHost.choose(3);
        assertTrue("the first level is asked for", GameHost.menu(6));
        assertEquals("the second campaign", 1, GameScreen.campaignIndex);
        assertTrue(GameHost.screenText().contains("Start with the training"));
        GameHost.press(GameHost.RIGHT_SOFT); // skip the training
        assertFalse(GameMidlet.inMenu);
        assertEquals(1, GameScreen.gameMode);
        GameHost.waitFor("the level loaded from d", () -> GameScreen.state == 11 && GameScreen.loader == null);
        assertEquals("the level after the training", 1, GameScreen.player.mapIndex);
        assertEquals("a fresh fortress", 100, GameScreen.player.getHealthPercent());
        assertEquals(0, GameScreen.player.distance);
        // 1 << 16 | 304 is 65840, text 304 of the campaign table, reached as getText(65536 + id).
        GameHost.waitFor("its title card", () -> GameHost.screenText().contains(GameMidlet.getText(1 << 16 | 304)), 10000);

        GameHost.playLevel(true);
        assertTrue("the fortress is in the level", GameScreen.entities.contains(GameScreen.player));
        assertEquals(1, GameScreen.player.mapIndex);
    }
}
