/*
 * Continues a campaign from a save preset before the game starts and checks the restored level. It
 * then waits for the closing message and checks the unlocks, the deleted save and the scores
 * record.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: continue the saved campaign where it was saved; here its last level, which ends it (job 9, action 35). */
public class ContinueTest {

    @BeforeClass
    public static void previousRun() {
        // The asserts after Continue expect level 6, map 31, distance 60 and campaign index 1, the
        // values given to this save for store 2.
        GameHost.preset(2, GameHost.save(6, 31, 60, 40, 0, 1, 1, 1, 1, 1, 1, 1, 1));
    }

    @Test
    public void continuesTheSavedLevelAndTheLastLevelEndsTheCampaign() {
        GameHost.toMainMenu(false);
        GameHost.campaignMenu();
        assertTrue(GameHost.menu(7));
        assertTrue(GameHost.screenText().contains("Continue"));
        GameHost.choose(2);
        // A level counts as loaded at state 11 with no loader left.
        GameHost.waitFor("the saved level", () -> GameScreen.state == 11 && GameScreen.loader == null);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(31, GameScreen.player.mapIndex);
        assertEquals(60, GameScreen.player.distance);
        assertEquals(6, GameScreen.player.level);
        assertEquals(1, GameScreen.campaignIndex);
        assertEquals(13, GameScreen.world.getLevelType());

        GameHost.waitFor("the last message", () -> GameScreen.messageActive, 25000);
        // Wrapped lines end in a space and a newline, so joining them lets the sentence match
        // whole.
        assertTrue(GameHost.screenText().replace(" \n", " ").contains("The enemy is beaten. The kingdom is safe."));
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("the main menu", () -> GameHost.menu(0), 5000);
        assertEquals("the mode 3 unlocked", 1, GameScreen.unlockFlags0);
        assertEquals("the third campaign unlocked", 1, GameScreen.unlockFlags1);
        assertNull("the save deleted", GameHost.record(2));
        byte[] scores = GameHost.record(0);
        // Offsets 14 and 15 of the scores record are its two unlock bytes.
        assertEquals(1, scores[14]);
        assertEquals(1, scores[15]);

        GameHost.campaignMenu();
        // With the save gone, the campaign list (menu 8) shows instead, and its row 4 now starts
        // the third campaign.
        assertTrue(GameHost.menu(8));
        GameHost.choose(4);
        assertTrue("the third campaign can be played", GameHost.menu(6));
        assertEquals(2, GameScreen.campaignIndex);
    }
}
