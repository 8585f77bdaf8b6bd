import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: Exit (menu 18) asks first; yes (action 2) destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksThenDestroysTheMidlet() {
        GameHost.toMainMenu(true);
        GameHost.choose(7);
        assertTrue(GameHost.menu(18));
        assertTrue(GameHost.screenText().contains("Exit the game?"));
        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue("no goes back to the main menu", GameHost.menu(0));
        assertSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());

        GameHost.press(GameHost.FIRE, GameHost.LEFT_SOFT);
        GameHost.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(GameMidlet.midlet) == null, 5000);
        assertNotSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
