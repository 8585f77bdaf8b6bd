/*
 * Pauses a running level of the first campaign by calling hideNotify between frames. It checks the
 * pause screen, the level music and the resume key, then types pause-screen codes. status maps a
 * track to its slot and reads its status, or gives -1 when no slot holds it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: the MIDlet hidden or key 0 shows the pause screen and stops the music; a key resumes; the codes typed on it. */
public class PauseTest {

    @Test
    public void pauseScreenStopsTheLevelAndItsMusicAndTakesCodes() {
        GameHost.toMainMenu(true);
        GameHost.campaignMenu();
        GameHost.choose(2);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.playLevel(true);
        // Track 13 is the level music; a status of 0 or 4 counts as playing or asked to play, and
        // 3 as paused.
        GameHost.waitFor("the level music", () -> status(13) == 0 || status(13) == 4, 3000);

        GameHost.between(() -> GameMidlet.screen.hideNotify());
        assertTrue(paused());
        GameHost.waitFor("the music paused", () -> status(13) == 3, 3000);
        String text = GameHost.screenText();
        assertTrue(text, text.startsWith(GameMidlet.getText(139)));
        int x = GameScreen.player.posX;
        GameHost.press(GameHost.LEFT);
        assertEquals("the level waits", x, GameScreen.player.posX);
        GameHost.press('0');
        assertFalse("0 resumes", paused());
        GameHost.waitFor("the music resumed", () -> status(13) == 0 || status(13) == 4, 3000);

        // A valid code with an extra leading 9 must be refused and must leave the first upgrade at
        // 0.
        assertFalse(GameHost.pauseCode("9" + GameHost.MAX_UPGRADES));
        assertEquals("a wrong code does nothing", 0, GameScreen.player.upgradeLevels[0]);
        assertTrue(GameHost.pauseCode(GameHost.MAX_UPGRADES));
        assertArrayEquals(new int[] {3, 3, 3, 3, 3, 3, 3}, GameScreen.player.upgradeLevels);
        assertTrue(GameHost.pauseCode(GameHost.UNLOCK_CAMPAIGN3));
        assertEquals(1, GameScreen.unlockFlags1);
        assertFalse(paused());
        assertEquals(13, GameScreen.state);
    }

    private static boolean paused() {
        return (Boolean) GameHost.get(GameScreen.class, "pauseScreen");
    }

    private static int status(int track) {
        int slot = GameMidlet.findSlot(track);
        return slot < 0 ? -1 : GameMidlet.trackStatus[slot];
    }
}
