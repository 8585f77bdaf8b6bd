/*
 * Plays the training level of the first campaign from its title card, through the intro message,
 * to the fortress under control. It checks each arrow key, a dash and firing, then ends the level
 * on its kill goal. The game's state goes 11, 12, 13 in play, and 10 once the results show.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the level's intro, the fortress under the keys, and the kill goal of the level ending it. */
public class PlayLevelTest {

    @Test
    public void introThenTheKeysMoveAndFireUntilTheKillGoalIsReached() {
        GameHost.toMainMenu(false);
        GameHost.campaignMenu();
        GameHost.choose(2);
        GameHost.press(GameHost.LEFT_SOFT); // with the training: level 0, shoot down 5 attackers
        GameHost.waitFor("the title card", () -> GameScreen.state == 11 && GameHost.screenText().contains("Shoot down the attackers"));
        GameHost.waitFor("the level's title", () -> GameHost.screenText().contains("Training Ground"), 15000);
        GameHost.waitFor("the intro message", () -> GameScreen.messageActive, 15000);
        String message = GameHost.screenText().replace(" \n", " ");
        assertTrue(message, message.contains("Training. Move with the arrows, fire with 5. Shoot down 5 attackers."));
        GameHost.press(GameHost.LEFT_SOFT);
        assertFalse("the left soft key closes it", GameScreen.messageActive);
        GameHost.waitFor("the fortress flies in", () -> GameScreen.state == 12);
        GameHost.waitFor("and takes the keys", () -> GameScreen.state == 13);
        assertTrue(GameHost.screenText().contains("The battle begins!"));

        Fortress player = GameScreen.player;
        int x = player.posX, y = player.posY;
        GameHost.press(GameHost.LEFT);
        assertTrue("left moves it left", player.posX < x);
        GameHost.press(GameHost.RIGHT, GameHost.RIGHT);
        assertTrue("right moves it right", player.posX > x);
        GameHost.press(GameHost.UP);
        int up = player.posY;
        // posY grows upward, so pressing up must raise it above the start value.
        assertTrue("up moves it up the screen", up > y);
        GameHost.press(GameHost.DOWN);
        assertTrue("down moves it back down", player.posY < up);

        x = player.posX;
        // Each press and release goes straight to the canvas in its own between call, and the two
        // calls together make the double press.
        GameHost.between(() -> { // within 250 ms: a double press
            GameMidlet.screen.keyPressed(GameHost.RIGHT);
            GameMidlet.screen.keyReleased(GameHost.RIGHT);
        });
        GameHost.between(() -> {
            GameMidlet.screen.keyPressed(GameHost.RIGHT);
            GameMidlet.screen.keyReleased(GameHost.RIGHT);
        });
        // The fortress's state field is 1 during the dash and -1 after it.
        GameHost.waitFor("a double press dashes", () -> (Integer) GameHost.field(player, "state") == 1, 2000);
        GameHost.waitFor("the dash ends", () -> (Integer) GameHost.field(player, "state") == -1, 5000);
        assertTrue("further right", player.posX > x);

        GameHost.press(GameHost.FIRE);
        // One press of fire must raise the pressure and leave at least one shot in the level.
        assertTrue("fire shoots", (Integer) GameHost.field(player, "pressure") > 0 && shots() > 0);

        // Set one short of the goal of 5, so a single hit from aimAndFire reaches it.
        player.killCount = 4; // one attacker short of the goal
        GameHost.waitFor("the fifth attacker shot down", () -> {
            GameHost.aimAndFire();
            return player.killCount >= 5;
        });
        GameHost.waitFor("the level's goal reached", () -> GameScreen.world.isComplete(), 2000);
        GameHost.fightToTheResults(); // the level is won once no attacker is left
        assertEquals("won (state 15), then the results", 10, GameScreen.state);
        assertTrue(player.killCount >= 5);
    }

    /** The fortress's shots in the level. */
    private static int shots() {
        int n = 0;
        for (Object o : GameScreen.entities) {
            // Objects with a recordIndex of 3 or lower are counted as the fortress's shots.
            if (o instanceof GameObject && ((GameObject) o).recordIndex <= 3) n++;
        }
        return n;
    }
}
