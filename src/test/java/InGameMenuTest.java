/*
 * Checks the two in-level menus of the first campaign: the pause menu with its options and help
 * pages, and the quick upgrade menu opened with '*' once unit slots exist. The level starts
 * without the training. It is quit at the end, so no save may be left in store 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: the pause menu (resume, options, help, quit) and the quick upgrade menu with its info pages. */
public class InGameMenuTest {

    @Test
    public void pauseMenuAndQuickUpgradeMenu() {
        GameHost.toMainMenu(false);
        GameHost.campaignMenu();
        GameHost.choose(2);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.playLevel(true);

        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue("the pause menu", GameHost.menu(4));
        // These values are taken when the pause menu opens. Frames keep counting while it shows,
        // but the fortress must not move.
        int x = GameScreen.player.posX, frame = GameScreen.frameCount;
        GameHost.choose(3);
        assertTrue("options", GameHost.menu(2));
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.choose(4);
        assertTrue("help", GameHost.menu(20));
        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue(GameHost.menu(4));
        assertTrue(GameScreen.frameCount > frame + 5);
        assertEquals("the level waits", x, GameScreen.player.posX);
        GameHost.choose(1);
        assertFalse("resume", GameMidlet.inMenu);
        GameHost.press(GameHost.LEFT);
        assertTrue("the keys move the fortress again", GameScreen.player.posX < x);

        GameHost.press('#');
        assertFalse("no quick menu without unit slots", GameMidlet.inMenu);
        // The code gives the fortress the unit slots without which '#' opened nothing just before.
        assertTrue(GameHost.pauseCode(GameHost.ALL_SLOTS));
        GameHost.press('3');
        assertEquals("3 selects the next slot", 1, GameScreen.player.getSlot());
        GameHost.press('1');
        assertEquals("1 the one before", 0, GameScreen.player.getSlot());
        GameHost.press('*');
        assertTrue("the quick upgrade menu", GameHost.menu(42) && GameMidlet.quickMenu);
        GameHost.choose(2);
        assertTrue("an info page", GameHost.menu(43));
        String page = GameHost.screenText();
        // The page must start with the title of text 126 on its own line and carry more than ten
        // further characters.
        assertTrue(page, page.startsWith(GameMidlet.getText(126) + "\n") && page.length() > GameMidlet.getText(126).length() + 10);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue(GameHost.menu(42));
        GameHost.press('#');
        assertFalse("# closes it", GameMidlet.inMenu);
        assertEquals(13, GameScreen.state);

        GameHost.quitLevel();
        assertNull("no campaign saved", GameHost.record(2));
    }
}
