import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game 65, the race: 4/6 change lanes, 5 speeds up, a coin (5) counts, obstacle 3 crashes and 1
 * stops. Each test lays out the course (a precondition in place of the random one).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game65Test {

    /** A course with nothing on it but the given {lane 1..5, row, type} entries. */
    static void course(int[]... cells) throws Exception {
        int[][] blocks = (int[][]) GameStart.get("blocks");
        for (int[] lane : blocks) {
            Arrays.fill(lane, -1);
        }
        for (int[] c : cells) {
            // Lanes are numbered from 1, so lane 3 is blocks[2].
            blocks[c[0] - 1][c[1]] = c[2];
        }
    }

    /** Holds a key until the game has taken it (it reads held keys once a frame). */
    static void hold(int key, String field, int value) throws Exception {
        GameStart.canvas.keyPressed(key);
        GameStart.waitFor(field, value, 3000);
        GameStart.canvas.keyReleased(key);
    }

    @Test
    public void a_miniGameModeACoinCountsAndACrashLoses() throws Exception {
        MiniGame.play(5, 0);
        // At level 0, timeLeft is 24 and menuRowCount is 4.
        assertEquals(24, GameStart.getInt("timeLeft"));
        assertEquals(4, GameStart.getInt("menuRowCount"));
        // A coin sits in lane 2 at row 0, and a crash obstacle sits in lane 3 at row 3.
        course(new int[] {2, 0, 5}, new int[] {3, 3, 3});
        // LEFT moves the player from the middle lane to lane 2, whose x is 88.
        hold(GameStart.LEFT, "actionState", 2);
        assertTrue("the player moves to lane 2", GameStart.waitFor("shiftX", 88, 2000));
        hold(GameStart.FIRE, "aimSpeed", 4);
        assertTrue("the coin in lane 2", GameStart.waitFor("collected", 1, 6000));
        hold(GameStart.RIGHT, "actionState", 3);
        // A bonusDelay of 4 marks the crash.
        assertTrue("the crash stops the player", GameStart.waitFor("bonusDelay", 4, 4000));
        assertEquals(0, GameStart.getInt("aimSpeed"));
        assertTrue("and ends the race", GameStart.waitFor("gameState", 3, 2000));
        assertEquals(Boolean.FALSE, GameStart.get("roundWon"));
        assertTrue(GameStart.getInt("timeLeft") > 0);
    }

    @Test
    public void b_miniGameModeTheCourseLoopsPast21RowsToANewOne() throws Exception {
        MiniGame.play(5, 0);
        course();
        GameStart.canvas.keyPressed(GameStart.FIRE);
        assertTrue("held, 5 speeds up to 20", GameStart.waitFor("aimSpeed", 20, 6000));
        int distance = 0;
        // Keeps the largest bobOffset until it falls, which is the point where the course wraps.
        while (GameStart.getInt("bobOffset") >= distance && GameStart.getInt("gameState") == 2) {
            distance = GameStart.getInt("bobOffset");
            Thread.sleep(5);
        }
        GameStart.canvas.keyReleased(GameStart.FIRE);
        assertTrue("the course restarts past 1344: " + distance,
                distance > 1344 - 20 && distance <= 1344 + 20);
        assertTrue(GameStart.getInt("bobOffset") <= 20);
        // a new course: one coin in each of rows 0, 4, 8 and 12
        int[][] blocks = (int[][]) GameStart.get("blocks");
        for (int row = 0; row < 16; row++) {
            int coins = 0;
            for (int[] lane : blocks) {
                coins += lane[row] == 5 ? 1 : 0;
            }
            // Only rows 0, 4, 8 and 12 hold a coin, one each.
            assertEquals(row % 4 == 0 ? 1 : 0, coins);
        }
    }
}
