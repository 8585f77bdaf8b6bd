/*
 * Starts the game from scratch and waits through each start-up stage. It checks the splash images,
 * the loading state, the exact text of the sound question, the setting saved by answering it, and
 * the main menu items.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 1: splash, start-up load, sound question, intro slides, main menu. */
public class StartTest {

    @Test
    public void startsThroughSplashLoadAndSoundQuestionToTheMainMenu() {
        GameHost.start();
        // The first splash image is kept so the wait below can tell when a different image
        // replaces it.
        Object logo = GameHost.get(GameScreen.class, "splashImage");
        assertEquals("the splash shows first", 128, GameScreen.state);
        assertNotNull("/mo.png is shown", logo);
        GameHost.waitFor("the second splash image", () -> {
            Object image = GameHost.get(GameScreen.class, "splashImage");
            return image != null && image != logo;
        });
        GameHost.waitFor("the start-up load", () -> GameScreen.state == 6);
        assertTrue(GameHost.screenText().contains("Loading"));

        GameHost.waitFor("the sound question", () -> GameHost.menu(5));
        assertEquals("the string tables are loaded", "Fortress Defence", GameMidlet.getText(165));
        assertNotNull("the sprite table is loaded", GameMidlet.spriteImages);
        // The whole screen text is compared, so any extra line on the sound question fails the
        // assert.
        assertEquals("Play with sound?\nSound on\nNo sound\n", GameHost.screenText());

        GameHost.press(GameHost.FIRE);
        assertArrayEquals("yes is kept in RECSTR1", new byte[] {1, 0}, GameHost.record(1));
        GameHost.waitFor("the main menu after the slides", () -> GameHost.menu(0) && GameScreen.state == 4, 5000);
        for (String item : Arrays.asList("Play", "High scores", "Options", "Help", "About", "Exit")) {
            assertTrue(item, GameHost.screenText().contains(item));
        }
    }
}
