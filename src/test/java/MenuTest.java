/*
 * Walks the main menu with the arrow and soft keys, then every help page and the about page,
 * starting each test at the main menu. visitPages reads the menu table by reflection and recurses
 * into each page link. scroll reads the arrow flags of the soft-key bar.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Job 2 (moving, selecting, back, soft keys, scroll arrows) and job 5 (help pages, about). */
public class MenuTest {

    @Before
    public void mainMenu() {
        GameHost.toMainMenu(true);
    }

    @Test
    public void movesSelectsAndGoesBackWithArrowsAndSoftKeys() {
        GameHost.select(1);
        assertFalse(scroll("canScrollUp"));
        assertTrue(scroll("canScrollDown"));
        assertEquals("no back key on the main menu", 0, GameMidlet.screenStack.size());

        GameHost.press(GameHost.DOWN);
        // From item 1, down goes to 3, so row 2 is skipped; the two ups then go from 3 to 1 and
        // wrap to 7.
        assertEquals("down skips the row that is not an item", 3, GameHost.selected());
        GameHost.press(GameHost.UP, GameHost.UP);
        assertEquals("up wraps to the last item", 7, GameHost.selected());
        assertTrue(scroll("canScrollUp"));
        assertFalse(scroll("canScrollDown"));
        GameHost.press(GameHost.DOWN);
        assertEquals("down wraps to the first item", 1, GameHost.selected());

        // Down twice goes 1 to 3 to 4, so the left soft key selects item 4, Options.
        GameHost.press(GameHost.DOWN, GameHost.DOWN, GameHost.LEFT_SOFT);
        assertTrue("the left soft key selects Options", GameHost.menu(2));
        assertTrue(GameHost.screenText().contains("Sound"));
        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue("the right soft key goes back", GameHost.menu(0));
        assertEquals("with the same item selected", 4, GameHost.selected());
    }

    @Test
    public void everyHelpPageShowsItsTextAndAboutShowsTheVersion() {
        GameHost.choose(5);
        assertTrue(GameHost.menu(20));
        visitPages(20);

        GameHost.backToMainMenu();
        GameHost.choose(6);
        assertTrue(GameHost.menu(3));
        String about = GameHost.screenText();
        assertTrue(about, about.contains("Fortress Defence") && about.contains("Version:") && about.contains("1.0.0"));
    }

    /** Opens each page listed in menu id, checks it shows its title and some text, and goes back. */
    private static void visitPages(int id) {
        // Each row is four ints: text id, target menu and item type; type 100 marks a row that
        // opens a page.
        int[] rows = ((int[][]) GameHost.get(GameMidlet.class, "menuTable"))[id];
        for (int row = 0; row < rows.length / 4; row++) {
            if (rows[row * 4 + 2] != 100) continue;
            int page = rows[row * 4 + 1];
            String title = GameMidlet.getText(rows[row * 4]);
            GameHost.choose(row);
            assertTrue("page " + page, GameHost.menu(page));
            String text = GameHost.screenText();
            assertTrue("page " + page + " shows " + title + ":\n" + text, text.startsWith(title + "\n"));
            assertTrue("page " + page + " has text", text.length() > title.length() + 20);
            // Pages can list pages of their own, and the recursion ends on a page with no type-100
            // rows.
            visitPages(page);
            GameHost.press(GameHost.RIGHT_SOFT);
            assertTrue("back from page " + page, GameHost.menu(id));
        }
        // After the page rows, the help menu's row 3 (the controls page) is checked for scrolling
        // and left with the right soft key.
        if (id == 20) {
            GameHost.choose(3);
            String controls = GameHost.screenText();
            assertTrue(controls, controls.contains("In battle"));
            assertTrue("the controls page scrolls", scroll("canScrollDown"));
            GameHost.press(GameHost.DOWN);
            assertTrue("scrolled down", scroll("canScrollUp"));
            GameHost.press(GameHost.RIGHT_SOFT);
        }
    }

    /** A scroll arrow of the soft-key bar, as last painted. */
    private static boolean scroll(String arrow) {
        // Called only so a frame is painted first; its text is dropped, and the flags are then
        // read as last painted.
        GameHost.screenText();
        return (Boolean) GameHost.get(GameMidlet.class, arrow);
    }
}
