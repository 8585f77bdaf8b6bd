import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: Exit (menu 18) asks first; yes (action 2) destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksThenDestroysTheMidlet() {
        // true answers yes to the sound question.
        GameHost.toMainMenu(true);
        GameHost.choose(7);
        assertTrue(GameHost.menu(18));
        assertTrue(GameHost.screenText().contains("Exit the game?"));
        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue("no goes back to the main menu", GameHost.menu(0));
        // After "no", the same MIDlet is still the running one.
        assertSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());

        // Row 7 stays selected after "no", so FIRE opens the exit question again.
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.menu(18));
        // the last key is given straight to the canvas: once the MIDlet is gone its display is gone too
        GameMidlet.screen.keyPressed(GameHost.LEFT_SOFT);
        GameMidlet.screen.keyReleased(GameHost.LEFT_SOFT);
        GameHost.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(GameMidlet.midlet) == null, 5000);
        assertNotSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
