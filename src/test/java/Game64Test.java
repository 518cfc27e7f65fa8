/*
 * Drives the treasure hunt through GameStart. valueGrid is the ground (41 a rock, 42 a struck
 * rock), blocks holds items (47 or -1), cursorRow and shiftX are the player's cell, and
 * actionState is the facing angle. strikeEveryItem goes column by column along the free row below
 * the board to each column's topmost item. On the way up it strikes the rocks and lower items,
 * then strikes the top item and walks back down. The tests check that a full clear wins. On level
 * 4 they also check that a rock blocks until struck and that the clock ends the round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 64, hidden treasure: 2/4/6/8 turn then step, 5 strikes the faced cell, rocks (41) block. */
public class Game64Test {

    static int[][] ground() throws Exception {
        return (int[][]) GameStart.get("valueGrid");
    }

    static int[][] items() throws Exception {
        return (int[][]) GameStart.get("blocks");
    }

    /** Strikes and waits out the three feedback frames, which take no key. */
    static void strike() throws Exception {
        GameStart.press(GameStart.FIRE);
        GameStart.waitFor("columnIndex", 0, 2000);
    }

    /** Turns to the way (0 up, 180 down, 90 left, 270 right) if not facing it, then steps n times. */
    static void walk(int key, int way, int n) throws Exception {
        // A press on a new way only turns, so that press comes first, and then n presses step n
        // cells.
        if (GameStart.getInt("actionState") != way) {
            GameStart.press(key);
        }
        // With n equal to 0, walk only turns.
        GameStart.press(key, n);
    }

    /** Walks along the free row below the board to column c, then up to the cell below row top. */
    static void goBelow(int c, int top) throws Exception {
        // For example, going from column 1 to column 4 faces right and takes three steps.
        int x = GameStart.getInt("shiftX");
        walk(c < x ? GameStart.LEFT : GameStart.RIGHT, c < x ? 90 : 270, Math.abs(c - x));
        // Turns to face up without moving.
        walk(GameStart.UP, 0, 0);
        // The player stands on the free row at ground().length, so the climb starts at the last
        // row and stops just below top.
        for (int r = ground().length - 1; r > top; r--) {
            // Whatever blocks the next cell up is struck first, and then UP moves into it.
            if (ground()[r][c] == 41 || item(r, c)) {
                strike();
            }
            GameStart.press(GameStart.UP);
        }
    }

    static void backDown() throws Exception {
        // Steps down to the free row; for example, from row 2 on a 7-row board this is five steps.
        walk(GameStart.DOWN, 180, ground().length - GameStart.getInt("cursorRow"));
    }

    static boolean item(int r, int c) throws Exception {
        // Both 47 and -1 count as an item.
        return items()[r][c] == 47 || items()[r][c] == -1;
    }

    /** Waits for the board, then walks below each column's top item and strikes it. */
    static void strikeEveryItem() throws Exception {
        GameStart.waitFor("hitCounter", 0, 5000);
        int[][] ground = ground();
        for (int c = 0; c < ground[0].length; c++) {
            // Only each column's topmost item is the target, because goBelow strikes any lower
            // items on the way up.
            for (int top = 0; top < ground.length; top++) {
                if (item(top, c)) {
                    goBelow(c, top);
                    strike();
                    backDown();
                    break;
                }
            }
        }
    }

    @Test
    public void strikingEveryHiddenItemInTimeWins() throws Exception {
        MiniGame.play(4, 0);
        strikeEveryItem();
        assertEquals(6, GameStart.getInt("collected"));
        assertTrue("every item found: the round is won", GameStart.waitFor("gameState", 6, 6000));
        assertEquals(Boolean.TRUE, GameStart.get("roundWon"));
        // Winning level 0 leaves gameLevel at 1.
        assertEquals("the next level is offered", 1, GameStart.getInt("gameLevel"));
    }

    @Test
    public void aRockBlocksUntilStruckAndTimeRunningOutLoses() throws Exception {
        // level 4: a 7x7 board, 6 items, 16 seconds
        MiniGame.play(4, 4);
        GameStart.waitFor("hitCounter", 0, 5000);
        // Here animationDelay holds the seconds left.
        assertEquals(16, GameStart.getInt("animationDelay"));
        int[][] ground = ground();
        int rock = 0;
        int c = 0;
        // The last rock in row-major order is the one chosen.
        for (int r = 0; r < ground.length; r++) {
            for (int k = 0; k < ground.length; k++) {
                if (ground[r][k] == 41) {
                    rock = r;
                    c = k;
                }
            }
        }
        goBelow(c, rock);
        int row = GameStart.getInt("cursorRow");
        // LEFT and then UP are two turns and no step.
        GameStart.press(GameStart.LEFT);
        assertEquals("a first press turns", 90, GameStart.getInt("actionState"));
        GameStart.press(GameStart.UP);
        assertEquals("and a second press on a new way turns again", 0, GameStart.getInt("actionState"));
        GameStart.press(GameStart.UP);
        assertEquals("the rock blocks", row, GameStart.getInt("cursorRow"));
        strike();
        assertEquals(42, ground()[rock][c]);
        GameStart.press(GameStart.UP);
        assertEquals("the struck rock lets the player by", rock, GameStart.getInt("cursorRow"));
        // The round is not over within 14 s but ends within 4 s more, near the 16 s limit.
        assertFalse(GameStart.waitFor("gameState", 3, 14000));
        assertTrue("time runs out with items unfound", GameStart.waitFor("gameState", 3, 4000));
        assertEquals(0, GameStart.getInt("animationDelay"));
        assertEquals(Boolean.FALSE, GameStart.get("roundWon"));
    }
}
