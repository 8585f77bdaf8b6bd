/*
 * Unlocks every level with a pause-screen code, checks that the level select row of the play menu
 * appears, and starts level 2 from it. The level's progress field is then pushed near its end by
 * reflection, so the timed goal finishes within a short wait.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: level select (menu 51) once the pause-screen code unlocks all levels; its level 2 ends on its timed goal. */
public class LevelSelectTest {

    @Test
    public void allLevelsCodeShowsLevelSelectAndATimedLevelEndsWhenTheTimeIsUp() throws Exception {
        GameHost.toMainMenu(false);
        GameHost.choose(1);
        // The row's item type is 202 before the code and 100 after it; MenuTest follows type 100
        // as a page link.
        assertEquals("no level select yet", 202, levelSelectRow());
        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue(GameHost.pauseCode(GameHost.ALL_LEVELS));
        assertTrue(GameMidlet.unlockedAll);
        GameHost.choose(1);
        assertEquals("level select shown", 100, levelSelectRow());
        GameHost.choose(5);
        assertTrue("level select", GameHost.menu(51));
        GameHost.choose(3);
        GameHost.waitFor("level 2", () -> GameScreen.state == 11 && GameScreen.loader == null);
        assertEquals(2, GameScreen.player.mapIndex);
        assertEquals(1, GameScreen.gameMode);
        assertEquals("a timed level", 9, GameScreen.world.getLevelType());

        GameHost.playLevel(true);
        java.lang.reflect.Field progress = Level.class.getDeclaredField("progress");
        progress.setAccessible(true);
        GameHost.between(() -> {
            try {
                // Progress is set 1500 short of 32000, so the 2500 ms wait below leaves a second
                // of slack.
                progress.setInt(GameScreen.world, 32000 - 1500); // 1.5 s of its 32 left
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(GameScreen.world.isComplete());
        // The results menu 14 also counts, in case the level moves on before a poll sees
        // isComplete.
        GameHost.waitFor("the time is up", () -> GameScreen.world.isComplete() || GameHost.menu(14), 2500);
        GameHost.fightToTheResults();
        assertEquals(2, GameScreen.player.mapIndex);
    }

    /** The item type of the level select row of menu 1. */
    private static int levelSelectRow() {
        // Rows are four ints each, so index 22 is row 5's third int, its item type.
        return ((int[][]) GameHost.get(GameMidlet.class, "menuTable"))[1][5 * 4 + 2];
    }
}
