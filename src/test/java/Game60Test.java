/*
 * Plays the shooting gallery through GameStart. valueGrid rows are dolls as {x, image}, eventState
 * and cursorRow are the crosshair's x and y, and bobOffset is the strip's vertical shift.
 * nextFrame waits until a doll moves. dollUnderCrosshair steers the crosshair up or down into the
 * strip's band and returns the first unhit doll under it, which the tests then fire at. The first
 * test wins level 0 at five hits, then loses the next level by firing below the strip. The second
 * test forces the strip to its edge on the 21st hit to see it turn back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 60, shooting gallery, from mini-game mode: a win at the target, a loss on misses. */
public class Game60Test {

    /** Waits for the next frame of play (the dolls move) and returns the dolls {x, image}. */
    static int[][] nextFrame() throws Exception {
        // The loop reads this same array object, so it ends only when the game writes new x values
        // into it.
        int[][] grid = (int[][]) GameStart.get("valueGrid");
        int x0 = grid[0][0], x1 = grid[1][0], x2 = grid[2][0];
        // A change in any one of the three x values counts as a new frame.
        while (grid[0][0] == x0 && grid[1][0] == x1 && grid[2][0] == x2) {
            Thread.sleep(5);
        }
        return grid;
    }

    /**
     * Keeps the crosshair at the dolls' middle height as the strip bobs (up and down arrows held),
     * and waits for an unhit doll (even image, 30x40 on the strip) under it.
     */
    static int dollUnderCrosshair() throws Exception {
        while (true) {
            int[][] grid = nextFrame();
            int aimX = GameStart.getInt("eventState"), aimY = GameStart.getInt("cursorRow");
            // The strip's y is 180 plus the bob; with a bob of 10, that is 190, and the crosshair
            // is held in 166..174, which is 24 to 16 px above it.
            int strip = 180 + GameStart.getInt("bobOffset");
            // A larger y is lower on screen, so a crosshair below the band is moved UP and one
            // above it is moved DOWN.
            if (aimY > strip - 16) {
                GameStart.canvas.keyPressed(GameStart.UP);
            } else if (aimY < strip - 24) {
                GameStart.canvas.keyPressed(GameStart.DOWN);
            } else {
                GameStart.canvas.keyReleased(GameStart.UP);
                for (int i = 0; i < 3; i++) {
                    // An even image means the doll is unhit, and the crosshair must be in the
                    // doll's middle 20 px; for example, a doll at x 100 is taken for aimX
                    // 105..124.
                    if (grid[i][1] % 2 == 0 && aimX >= grid[i][0] + 5 && aimX < grid[i][0] + 25) {
                        return i;
                    }
                }
            }
        }
    }

    @Test
    public void winsAtTheTargetHitsAndLosesAfterThreeMisses() throws Exception {
        GameStart.toTitle(false);
        GameStart.toMiniGame(0);
        GameStart.toPlay();
        assertEquals(5, GameStart.getInt("menuRowCount"));

        int i = dollUnderCrosshair();
        // Key 5 fires, as FIRE does below.
        GameStart.press('5');
        assertEquals(1, GameStart.getInt("collected"));
        assertEquals("a struck doll turns", 1, ((int[][]) GameStart.get("valueGrid"))[i][1] % 2);
        // Firing again at the doll that was just turned counts as a miss, and missesLeft drops
        // from 3 to 2.
        GameStart.press(GameStart.FIRE);
        assertEquals("and cannot be hit again: a miss", 1, GameStart.getInt("collected"));
        assertEquals(2, GameStart.getInt("missesLeft"));
        // Four more hits bring collected to five, the level's target of menuRowCount.
        for (int hit = 2; hit <= 5; hit++) {
            dollUnderCrosshair();
            GameStart.press(GameStart.FIRE);
            assertEquals(hit, GameStart.getInt("collected"));
        }
        assertEquals("five hits win", 3, GameStart.getInt("gameState"));
        assertEquals(Boolean.TRUE, GameStart.get("roundWon"));

        // The next level needs ten hits, with three shots to spare again; below the strip
        // every shot misses, and the third miss loses.
        GameStart.waitFor("gameState", 6, 15000);
        // Between levels, gameState 6 takes keys, so FIRE is pressed until it changes.
        while (GameStart.getInt("gameState") == 6) {
            GameStart.press(GameStart.FIRE);
        }
        assertTrue(GameStart.waitFor("gameState", 2, 15000));
        assertEquals(10, GameStart.getInt("menuRowCount"));
        assertEquals(3, GameStart.getInt("missesLeft"));
        GameStart.canvas.keyPressed(GameStart.DOWN);
        // DOWN is held until the crosshair is at y 230 or lower, below the strip, so every shot
        // misses.
        while (GameStart.getInt("cursorRow") < 230) {
            Thread.sleep(5);
        }
        GameStart.canvas.keyReleased(GameStart.DOWN);
        // Two misses leave the round in play (state 2), and the third ends it lost (state 3).
        GameStart.press(GameStart.FIRE, 2);
        assertEquals(2, GameStart.getInt("gameState"));
        GameStart.press(GameStart.FIRE);
        assertEquals(3, GameStart.getInt("gameState"));
        assertEquals(Boolean.FALSE, GameStart.get("roundWon"));
    }

    @Test
    public void theStripTurnsBackWhenTheSpeedStepsUpAtItsEdge() throws Exception {
        MiniGame.play(0, 0);
        // the 21st hit lands as the strip stands at its edge, 40 px down (a precondition)
        GameStart.set("cursorY", 20);
        dollUnderCrosshair();
        // With a bob of 40 the strip is at 220, and a crosshair at 200 lies in its band of
        // 196..204, so the shot hits.
        GameStart.set("bobOffset", 40);
        GameStart.set("aimSpeed", 2);
        GameStart.set("cursorRow", 200);
        GameStart.press(GameStart.FIRE);
        // The hit takes cursorY from 20 to 21.
        assertEquals(21, GameStart.getInt("cursorY"));
        GameStart.frames(3);
        assertTrue("the strip goes back up, faster", GameStart.getInt("bobOffset") < 40);
    }
}
