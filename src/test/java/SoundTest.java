import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 16: with music on, the menu music (track 8 of GameMidlet.initSound) is asked for and stopped, paused
 * and resumed as the code says; with it off nothing is asked for. Whether the host can play MIDI or not,
 * the game's track status shows what it asked for.
 */
public class SoundTest {

    @Test
    public void menuMusicFollowsTheOptionAndPauses() {
        GameHost.toMainMenu(true);
        // All 30 track files named in initSound must be found.
        assertEquals("every track file of initSound is found", 30, GameMidlet.trackCount);
        GameHost.waitFor("the menu music started", () -> requested(8)
                && (Integer) GameHost.get(GameMidlet.class, "pendingTrack") < 0, 3000);

        GameHost.between(GameScreen::pause); // what the host's hideNotify does, between two frames
        GameHost.waitFor("the music paused", () -> status(8) == 3, 3000);
        GameHost.press('0');
        assertTrue("resumed", requested(8));

        GameHost.choose(4);
        // Row 4 opens the options; fire unticks the music and the right soft key goes back.
        GameHost.press(GameHost.FIRE, GameHost.RIGHT_SOFT);
        assertFalse(GameMidlet.isOptionOn(0));
        // Gives the stop 300 ms to take effect.
        GameHost.pause(300);
        assertFalse("music off stops it", requested(8));
        // After another option is toggled, still no track at all may be asked for.
        GameHost.press(GameHost.DOWN, GameHost.FIRE, GameHost.RIGHT_SOFT);
        GameHost.pause(300);
        for (int id = 0; id < GameMidlet.trackCount; id++) {
            assertFalse("with music off track " + id + " is not asked for", requested(id));
        }

        GameHost.select(4);
        // The first fire opens the options and the second ticks the music again.
        GameHost.press(GameHost.FIRE, GameHost.FIRE, GameHost.RIGHT_SOFT);
        GameHost.waitFor("the menu music asked for again", () -> requested(8), 3000);
    }

    private static int status(int track) {
        int slot = GameMidlet.findSlot(track);
        return slot < 0 ? -1 : GameMidlet.trackStatus[slot];
    }

    /** Asked to play (4) or playing (0). */
    private static boolean requested(int track) {
        int s = status(track);
        return s == 0 || s == 4;
    }
}
