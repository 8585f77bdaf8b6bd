import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3 when a previous run left the settings store RECSTR1 with no record: the game starts and keeps the answer. */
public class EmptySettingsTest {

    @Test
    public void startsOnAnEmptySettingsStoreAndKeepsTheSoundAnswer() {
        // A null preset creates RECSTR1 with no record in it.
        GameHost.preset(1, null);
        GameHost.start();
        GameHost.waitFor("the sound question", () -> GameHost.menu(5));
        GameHost.press(GameHost.FIRE);
        // FIRE on the first row answers yes, which is stored as {1, 0}.
        assertArrayEquals("yes is kept in RECSTR1", new byte[] {1, 0}, GameHost.record(1));
    }
}
