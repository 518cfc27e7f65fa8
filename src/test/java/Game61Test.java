/*
 * Plays mini-game 61 from mini-game mode. It picks method 1 and checks that method's digits, then
 * checks that a wrong or out-of-zone press scores nothing. Finally it cuts the round to 13 blocks
 * and hits each one in the zone to win. nextFrame waits for a block to move or for play to end.
 * playHits, which the Game62 tests also call, presses each block's digit when its x is 39..46 and
 * checks the points added.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 61, sunscreen rhythm, from mini-game mode: the oiling method, the zone, a win. */
public class Game61Test {

    /** Waits for the next frame of play (the blocks move) and returns the blocks {digit, x}. */
    static int[][] nextFrame() throws Exception {
        int[][] grid = (int[][]) GameStart.get("valueGrid");
        // Here the x is in column 1, and column 0 holds the digit.
        int x0 = grid[0][1], x1 = grid[1][1], x2 = grid[2][1];
        // The wait also stops when gameState leaves 2, so it cannot wait forever after the round
        // ends.
        while (grid[0][1] == x0 && grid[1][1] == x1 && grid[2][1] == x2
                && GameStart.getInt("gameState") == 2) {
            Thread.sleep(5);
        }
        return grid;
    }

    /**
     * Presses each block's digit once, when its x is in 39..46, and checks the press scores what
     * that x gives: 20 at 43..45, else 10 (|x - 44| <= 13). Returns when the round ends.
     */
    static void playHits() throws Exception {
        while (GameStart.getInt("gameState") == 2) {
            int[][] grid = nextFrame();
            for (int k = 0; k < 3; k++) {
                int x = grid[k][1];
                // These x values all lie in the zone; for example, x 40 scores 10 and x 44 scores
                // 20.
                if (x >= 39 && x <= 46) {
                    int before = GameStart.getInt("collected");
                    // Adding a digit to '0' gives that digit's key code; for example, 7 gives '7'.
                    GameStart.press('0' + grid[k][0]);
                    assertEquals("x " + x, x >= 43 && x <= 45 ? 20 : 10,
                            GameStart.getInt("collected") - before);
                }
            }
        }
    }

    @Test
    public void winsWithEnoughPointsWhenTheBlocksRunOut() throws Exception {
        GameStart.toTitle(false);
        GameStart.toMiniGame(1);
        GameStart.toPlay();
        assertEquals("the oiling method comes first", 1, GameStart.getInt("animationDelay"));
        GameStart.press(GameStart.RIGHT);
        GameStart.press(GameStart.FIRE);
        assertEquals(2, GameStart.getInt("animationDelay"));
        int[][] grid = (int[][]) GameStart.get("valueGrid");
        for (int[] block : grid) {
            assertTrue("method 1 shows digits 6 and 8", block[0] == 6 || block[0] == 8);
        }
        // At this level 130 points are needed, and the round holds 30 blocks, counted down in
        // cursorY.
        assertEquals(130, GameStart.getInt("menuRowCount"));
        assertEquals(30, GameStart.getInt("cursorY"));

        // A wrong digit, or the right one out of the zone, scores nothing and costs no time.
        while (grid[0][1] > 100) {
            nextFrame();
        }
        // In method 1 the digits are 6 and 8, so this is always the other digit.
        GameStart.press('0' + (grid[0][0] == 6 ? 8 : 6));
        GameStart.press('0' + grid[0][0]);
        assertEquals(0, GameStart.getInt("collected"));
        // cursorY is still 30, so neither press used up a block.
        assertEquals(30, GameStart.getInt("cursorY"));

        // Late in the round (13 blocks to go), 13 hits of 10 or more reach the 130 needed.
        GameStart.set("cursorY", 13);
        playHits();
        assertTrue(GameStart.getInt("collected") >= 130);
        // cursorY reaches 0 once the last block has passed.
        assertEquals(0, GameStart.getInt("cursorY"));
        assertEquals(3, GameStart.getInt("gameState"));
        assertEquals(Boolean.TRUE, GameStart.get("roundWon"));
    }
}
