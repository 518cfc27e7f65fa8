/*
 * Plays the hammer mini-game by reading the canvas fields. melonAt maps an aim x to the first
 * melon from the top in that column of valueGrid. strike waits until the aim has sat over one
 * melon for two consecutive frames, then presses 5. The tests follow the melons left in cursorY.
 * The board array is read by reference, so its cells change under the test as the game updates
 * them: 1 marks a melon, and the tests expect 2 once it is struck and 4 once it shows smashed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 67, 疯狂发泄: 5 brings the hammer down under the aim sweeping x 10..230; it smashes the
 * first melon (1) from the top in the aim's column of the staggered rows.
 */
public class Game67Test {

    /** The {row, column} the hammer would smash at aim x, or null. */
    static int[] melonAt(int x) throws Exception {
        int[][] board = (int[][]) GameStart.get("valueGrid");
        for (int r = 0; r < board.length; r++) {
            // Odd rows are shifted by half a column: at x 130, row 0 gives (130-25)/50 = 2 and row
            // 1 gives (130-50)/50 = 1; division truncates toward zero, so x 30 on an odd row still
            // gives column 0.
            int c = (x - (r % 2 == 1 ? 50 : 25)) / 50;
            // Columns 4 and up lie past the board's four columns and are skipped.
            if (c < 4 && board[r][c] == 1) {
                return new int[] {r, c};
            }
        }
        return null;
    }

    /** Waits for the aim to stand over a melon (it moves aimSpeed a frame), then strikes it. */
    static int[] strike() throws Exception {
        while (GameStart.getInt("gameState") == 2) {
            int x = GameStart.getInt("actionState");
            int[] here = melonAt(x);
            // The same melon must also be under the aim one aimSpeed step later, so the press
            // lands before the aim moves off it.
            int[] next = melonAt(x + GameStart.getInt("aimSpeed"));
            // Stays clear of the sweep's ends and strikes only while columnIndex is 0, the value
            // the tests wait for between strikes.
            if (x > 20 && x < 220 && GameStart.getInt("columnIndex") == 0 && here != null && next != null
                    && next[0] == here[0] && next[1] == here[1]) {
                GameStart.press('5');
                return here;
            }
            Thread.sleep(5);
        }
        return null;
    }

    @Test
    public void smashingEveryMelonInTimeWins() throws Exception {
        MiniGame.play(7, 0);
        assertEquals(5, GameStart.getInt("cursorY"));
        int[][] board = (int[][]) GameStart.get("valueGrid");
        for (int left = 4; left >= 0; left--) {
            int[] hit = strike();
            // cursorY counts the melons left and drops as soon as the strike registers, and the
            // struck cell reads 2 at once.
            assertEquals(left, GameStart.getInt("cursorY"));
            assertEquals(2, board[hit[0]][hit[1]]);
            // the hammer lands on frame 7 of its 10, and the melon shows smashed (4); the last
            // melon ends the round on the timer's next tick, which may come before that frame
            if (left > 0) {
                // Polls up to 100 times 20 ms, that is 2 s, for the cell to show smashed.
                for (int i = 0; i < 100 && board[hit[0]][hit[1]] != 4; i++) {
                    Thread.sleep(20);
                }
                assertEquals(4, board[hit[0]][hit[1]]);
            }
        }
        assertTrue(GameStart.waitFor("gameState", 3, 2000));
        assertEquals(Boolean.TRUE, GameStart.get("roundWon"));
    }

    @Test
    public void fourOfFiveWhenTimeRunsOutLoses() throws Exception {
        MiniGame.play(7, 0);
        for (int i = 0; i < 4; i++) {
            strike();
            // Waits for columnIndex to return to 0, so strike's columnIndex check can pass for the
            // next melon.
            GameStart.waitFor("columnIndex", 0, 2000);
        }
        assertEquals(1, GameStart.getInt("cursorY"));
        assertTrue(GameStart.waitFor("animationDelay", 0, 10000));
        assertEquals("a shown 0 still plays", 2, GameStart.getInt("gameState"));
        assertTrue("then the time is out", GameStart.waitFor("gameState", 3, 1500));
        assertEquals(Boolean.FALSE, GameStart.get("roundWon"));
    }
}
