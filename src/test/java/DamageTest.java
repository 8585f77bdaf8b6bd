import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Damage: the fortress loses health when the attackers hit it, none while invulnerable (pause-screen code), and
 * the level is lost at 0; in the third campaign that is menu 17, and its save is deleted (job 10).
 */
public class DamageTest {

    @BeforeClass
    public static void previousRun() {
        // Four short and byte pairs, then a short and two bytes; the last byte set to 1 unlocks
        // the third campaign.
        GameHost.preset(0, GameHost.record((short) 0, (byte) 0, (short) 0, (byte) 0, (short) 0, (byte) 0, (short) 0, (byte) 0,
                (short) 0, (byte) 0, (byte) 1)); // the third campaign unlocked
        // Campaign 2 is the third campaign, counted from 0, as campaignIndex confirms.
        GameHost.preset(2, GameHost.save(0, 3, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void hitsCostHealthUnlessInvulnerableAndTheLevelIsLostAtZero() {
        GameHost.toMainMenu(false);
        GameHost.campaignMenu();
        GameHost.choose(2);
        GameHost.playLevel(true);
        assertEquals(2, GameScreen.campaignIndex);
        Fortress player = GameScreen.player;
        assertEquals(100, player.getHealthPercent());
        // Waits for a real hit first, so the level is known to be dealing damage before the codes
        // are tried.
        GameHost.waitFor("an attacker hits the fortress", () -> player.getHealthPercent() < 100, 30000);

        // The code toggles: this first use turns godMode on, and the second use below turns it
        // off.
        assertTrue(GameHost.pauseCode(GameHost.INVULNERABLE));
        assertTrue(GameMidlet.godMode);
        int health = health(player);
        assertTrue(GameHost.pauseCode(GameHost.DAMAGE));
        GameHost.pause(3000);
        assertTrue("no damage while invulnerable (a blessing picked up may heal)", health(player) >= health);

        assertTrue(GameHost.pauseCode(GameHost.INVULNERABLE));
        assertFalse(GameMidlet.godMode);
        assertTrue(GameHost.pauseCode(GameHost.DAMAGE));
        // Without invulnerability, the damage code alone takes health to 0 or below.
        assertTrue(health(player) <= 0);
        GameHost.waitFor("the level lost", () -> GameHost.menu(17), 10000);
        assertNull("the third campaign's save is deleted", GameHost.record(2));
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("quit to the main menu", () -> GameHost.menu(0), 5000);
    }

    private static int health(Fortress player) {
        // health is a private field, so it is read through reflection as an Integer.
        return (Integer) GameHost.field(player, "health");
    }
}
