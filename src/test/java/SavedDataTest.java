/*
 * Presets the settings and scores stores, then starts the game once for the class and checks how
 * it reads and rewrites them. The music option is sampled right after start into two static
 * fields, because the tests later change it. The scores test reads the preset values on the high
 * scores screen and then resets them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3 (the music option in RECSTR1) and job 4 (high scores in RECSTR0 and their reset), on records a previous run left. */
public class SavedDataTest {

    @BeforeClass
    public static void previousRun() throws IOException {
        // Two bytes with the first at 0, so isOptionOn(0) must read as off; ticking the option
        // later writes {1, 0}.
        GameHost.preset(1, new byte[] {0, 0}); // music off
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each short is written big-endian, so 1234 goes out as 4, 210, followed by the rank byte
        // 3.
        out.writeShort(1234); out.writeByte(3);   // campaign 1: score, rank
        out.writeShort(0); out.writeByte(0);      // campaign 2
        out.writeShort(77); out.writeByte(1);     // campaign 3
        out.writeShort(500); out.writeByte(2);    // game mode 2
        out.writeShort(42);                       // game mode 3
        // Five shorts and six bytes make a 16-byte record, with these two unlock bytes at offsets
        // 14 and 15.
        out.writeByte(1); out.writeByte(0);       // unlocked: mode 3, not the third campaign
        GameHost.preset(0, bytes.toByteArray());
        GameHost.start();
        optionAtStart = GameMidlet.isOptionOn(0);
        recordAtStart = GameHost.record(1);
    }

    private static boolean optionAtStart;
    private static byte[] recordAtStart;

    @Test
    public void musicOptionIsReadAtStartAndSavedFromTheOptionsMenu() {
        assertFalse("the saved option is read at start", optionAtStart);
        assertArrayEquals("and not overwritten", new byte[] {0, 0}, recordAtStart);

        GameHost.toMainMenu(false);
        assertArrayEquals("no sound is kept", new byte[] {0, 0}, GameHost.record(1));
        GameHost.choose(4);
        assertTrue(GameHost.menu(2));
        GameHost.press(GameHost.FIRE);
        assertTrue("fire ticks the box", GameMidlet.isOptionOn(0));
        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue("back to the main menu", GameHost.menu(0));
        assertArrayEquals("saved on the way back", new byte[] {1, 0}, GameHost.record(1));

        GameHost.choose(4);
        // The left soft key unticks the box, and the right soft key goes back, which saves {0, 0}.
        GameHost.press(GameHost.LEFT_SOFT, GameHost.RIGHT_SOFT);
        assertFalse("the left soft key unticks it", GameMidlet.isOptionOn(0));
        assertArrayEquals(new byte[] {0, 0}, GameHost.record(1));
    }

    @Test
    public void highScoresShowTheSavedRecordAndResetClearsIt() {
        GameHost.toMainMenu(false);
        GameHost.choose(3);
        assertTrue(GameHost.menu(9));
        String shown = GameHost.screenText();
        // The preset ranks 3, 1 and 2 show as Sergeant, Private and Corporal.
        for (String s : new String[] {"Score: 1234", "Rank: Sergeant", "Score: 77", "Rank: Private", "Score: 500", "Rank: Corporal", "Score: 42"}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }

        GameHost.press(GameHost.LEFT_SOFT);
        assertTrue("reset asks first", GameHost.menu(10));
        assertTrue(GameHost.screenText().contains("Delete all high scores?"));
        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue("no goes back", GameHost.menu(9));
        assertTrue(GameHost.screenText().contains("Score: 1234"));

        // The first left soft key opens the reset question again, and the second answers yes.
        GameHost.press(GameHost.LEFT_SOFT, GameHost.LEFT_SOFT);
        assertTrue(GameHost.menu(9));
        shown = GameHost.screenText();
        // After the reset, no rank line and no score starting with a nonzero digit may remain.
        assertFalse(shown, shown.contains("Rank:") || shown.matches("(?s).*Score: [1-9].*"));
        assertArrayEquals("cleared in RECSTR0, the unlocks kept",
                new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0}, GameHost.record(0));
    }
}
