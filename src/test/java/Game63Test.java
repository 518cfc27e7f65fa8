/*
 * Plays mini-game 63 on a 5x5 valueGrid, where, as the asserts show, 41 is a hidden melon, 42 a
 * dug melon and 43 a dug empty cell. digAt steers the cursor by cursorRow and shiftX with the
 * arrow keys, digs with 5, and waits for columnIndex to return to 0. The test digs one empty cell
 * and then every melon to win. In the next level it lets time run out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 63, hidden watermelons, from mini-game mode: a win finding all, a loss on time. */
public class Game63Test {

    /** Moves the cursor to the cell with the arrow keys and digs there. */
    static void digAt(int row, int column) throws Exception {
        while (GameStart.getInt("cursorRow") != row) {
            // One press moves one step, and the position is read fresh on each loop.
            GameStart.press(GameStart.getInt("cursorRow") < row ? GameStart.DOWN : GameStart.UP);
        }
        while (GameStart.getInt("shiftX") != column) {
            GameStart.press(GameStart.getInt("shiftX") < column ? GameStart.RIGHT : GameStart.LEFT);
        }
        GameStart.press('5');
        // The next key is sent only after columnIndex is back at 0.
        assertTrue(GameStart.waitFor("columnIndex", 0, 5000));
    }

    @Test
    public void winsByFindingAllMelonsAndLosesWhenTimeRunsOut() throws Exception {
        GameStart.toTitle(false);
        GameStart.toMiniGame(3);
        GameStart.toPlay();
        int[][] board = (int[][]) GameStart.get("valueGrid");
        assertEquals(5, board.length);
        // A cursorY of 7 matches the seven melons collected at the end.
        assertEquals(7, GameStart.getInt("cursorY"));
        assertEquals(20, GameStart.getInt("menuRowCount"));
        // The melons flash first, and the keys wait for it.
        GameStart.press(GameStart.RIGHT);
        assertEquals(3, GameStart.getInt("shiftX"));
        assertTrue(GameStart.waitFor("hitCounter", 0, 5000));

        int empty = 0;
        // The scan is row-major, with cell = row × 5 + column; for example, cell 7 is row 1,
        // column 2.
        while (board[empty / 5][empty % 5] == 41) {
            empty++;
        }
        digAt(empty / 5, empty % 5);
        assertEquals(43, board[empty / 5][empty % 5]);
        // Digging an empty cell scores nothing.
        assertEquals(0, GameStart.getInt("collected"));
        for (int cell = 0; cell < 25; cell++) {
            if (board[cell / 5][cell % 5] == 41) {
                digAt(cell / 5, cell % 5);
                assertEquals(42, board[cell / 5][cell % 5]);
            }
        }
        assertEquals(7, GameStart.getInt("collected"));
        assertTrue(GameStart.waitFor("gameState", 3, 2000));
        assertEquals(Boolean.TRUE, GameStart.get("roundWon"));
        // The time left, held in menuRowCount, must still be above 0 at the win.
        assertTrue("before time ran out", GameStart.getInt("menuRowCount") > 0);

        // The next level gives 19 time units for 7 melons; with none found, time runs out.
        GameStart.waitFor("gameState", 6, 15000);
        while (GameStart.getInt("gameState") == 6) {
            GameStart.press(GameStart.FIRE);
        }
        assertTrue(GameStart.waitFor("gameState", 2, 15000));
        assertEquals(19, GameStart.getInt("menuRowCount"));
        assertEquals(7, GameStart.getInt("cursorY"));
        GameStart.set("menuRowCount", 2); // late in the round
        assertTrue(GameStart.waitFor("gameState", 3, 15000));
        // Time at 0 ends the round lost.
        assertEquals(0, GameStart.getInt("menuRowCount"));
        assertEquals(Boolean.FALSE, GameStart.get("roundWon"));
    }
}
