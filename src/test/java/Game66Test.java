/*
 * Drives the swing mini-game through GameStart's reflection helpers. round polls the canvas fields
 * every 5 ms and, once per swing, presses a key on a chosen animation frame. The two tests set the
 * level through MiniGame.play, then check how many swings were collected and whether the round was
 * won. round relies on gameState staying 2 for the whole round and on cursorY changing from one
 * swing to the next.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Game 66, 爱不爱我: each of 10 swings comes centre (0), left (1) or right (2); 4 or 6 (or
 * nothing, for the centre) meets it if held on the swing's frame, cycleLength - 3.
 */
public class Game66Test {

    /**
     * Plays a round, pressing on frame `at` of each swing the key that meets it (or, if not
     * `right`, a key that does not); with `oneEarly`, the first side swing gets the right key
     * on the frame its sign shows, too early.
     */
    static void round(int at, boolean right, boolean oneEarly) throws Exception {
        // Index of the swing already answered, so a swing that stays on the chosen frame over
        // several polls gets only one key; -1 matches no swing.
        int done = -1;
        while (GameStart.getInt("gameState") == 2) {
            int swing = GameStart.getInt("cursorY");
            int way = GameStart.getInt("actionState");
            // Only side swings (way 1 or 2) are played early, and the early frame is one past
            // gotoTarget, the frame on which the sign shows.
            boolean early = oneEarly && way != 0;
            int frame = early ? GameStart.getInt("gotoTarget") + 1 : at;
            if (swing != done && GameStart.getInt("animFrame") == frame) {
                done = swing;
                // Clears oneEarly after its first use, so exactly one side swing is answered early
                // and every later one on frame at.
                oneEarly &= !early;
                // A wrong answer presses the other side's key for a side swing, and 4 for a centre
                // swing, which the centre never accepts; a right answer on a centre swing presses
                // nothing.
                if (!right) {
                    GameStart.press(way == 1 ? '6' : '4');
                } else if (way != 0) {
                    GameStart.press(way == 1 ? '4' : '6');
                }
            }
            // Polls much more often than frames() assumes a frame lasts, so no animFrame value is
            // skipped.
            Thread.sleep(5);
        }
    }

    @Test
    public void meetingTheSwingsInTimeWins() throws Exception {
        MiniGame.play(6, 0);
        // 3 of 10 needed, a 14-frame swing judged on frame 11
        assertEquals(3, GameStart.getInt("menuRowCount"));
        assertEquals(14, GameStart.getInt("cycleLength"));
        // Frame 8 comes before the judging frame 11 and still counts; with oneEarly, one side
        // swing is answered at its sign instead.
        round(8, true, true);
        assertEquals("all but the one met too early", 9, GameStart.getInt("collected"));
        assertEquals(3, GameStart.getInt("gameState"));
        assertEquals(Boolean.TRUE, GameStart.get("roundWon"));
    }

    @Test
    public void theWrongWayMissesAndLoses() throws Exception {
        // level 9: 7 of 10 needed, a 9-frame swing judged on frame 6
        MiniGame.play(6, 9);
        assertEquals(7, GameStart.getInt("menuRowCount"));
        // Every swing gets a wrong key on frame 5, so none is collected, and 0 is below the 7
        // needed.
        round(5, false, false);
        assertEquals(0, GameStart.getInt("collected"));
        assertEquals(3, GameStart.getInt("gameState"));
        assertEquals(Boolean.FALSE, GameStart.get("roundWon"));
    }
}
