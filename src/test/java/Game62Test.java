/*
 * Plays mini-game 62 at its first level, with a 190-point target, shiftX 8 and blocks of any digit
 * 1 to 9. With 19 blocks left, hits of at least 10 each reach 190.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 62, digit blocks, from mini-game mode: a win on points when the blocks run out. */
public class Game62Test {

    @Test
    public void winsWithEnoughPointsWhenTheBlocksRunOut() throws Exception {
        GameStart.toTitle(false);
        GameStart.toMiniGame(2);
        GameStart.toPlay();
        assertEquals(190, GameStart.getInt("menuRowCount"));
        assertEquals(8, GameStart.getInt("shiftX"));
        for (int[] block : (int[][]) GameStart.get("valueGrid")) {
            assertTrue("any digit 1..9", block[0] >= 1 && block[0] <= 9);
        }
        // Late in the round (19 blocks to go), 19 hits of 10 or more reach the 190 needed.
        GameStart.set("cursorY", 19);
        // playHits returns once gameState leaves 2.
        Game61Test.playHits();
        assertTrue(GameStart.getInt("collected") >= 190);
        assertEquals(3, GameStart.getInt("gameState"));
        assertEquals(Boolean.TRUE, GameStart.get("roundWon"));
    }
}
