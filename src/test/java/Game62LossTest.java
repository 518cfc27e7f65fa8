/*
 * Starts mini-game 62 with gameLevel set to 9 and checks that level's 370-point target and its
 * shiftX of 15. It then presses a digit that no block shows and leaves one block to pass unhit,
 * which loses the round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 62, digit blocks, from mini-game mode: the top level, and a loss short of points. */
public class Game62LossTest {

    @Test
    public void losesShortOfPointsWhenTheBlocksRunOut() throws Exception {
        GameStart.toTitle(false);
        GameStart.toMiniGame(2);
        GameStart.set("gameLevel", 9); // nine levels won
        GameStart.toPlay();
        assertEquals(370, GameStart.getInt("menuRowCount"));
        assertEquals(15, GameStart.getInt("shiftX"));

        // A digit that is no block's scores nothing; the last block passes unhit: lost.
        int[][] grid = (int[][]) GameStart.get("valueGrid");
        // Counts up from 1 to the first digit no block shows; with three blocks this is at most 4.
        int wrong = 1;
        while (wrong == grid[0][0] || wrong == grid[1][0] || wrong == grid[2][0]) {
            wrong++;
        }
        while (grid[0][1] > 60) {
            Game61Test.nextFrame();
        }
        GameStart.press('0' + wrong);
        assertEquals(0, GameStart.getInt("collected"));
        // This leaves one block in the round, as the other block tests do through cursorY.
        GameStart.set("cursorY", 1);
        assertTrue(GameStart.waitFor("gameState", 3, 15000));
        assertEquals(Boolean.FALSE, GameStart.get("roundWon"));
    }
}
