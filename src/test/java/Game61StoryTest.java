/*
 * Plays a new story game from the title to mini-game 61 with key presses, setting an area byte and
 * an item byte directly as preconditions. It then checks the sunscreen choice, the oiling method
 * choice, and a loss. animationDelay shows the step: 0 is the sunscreen, 1 is the method, and 2 is
 * play. valueGrid holds the blocks as {digit, x}.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 61 in the story: a sunscreen, then an oiling method, then play; a loss. */
public class Game61StoryTest {

    @Test
    public void picksSunscreenThenMethodAndLosesShortOfPoints() throws Exception {
        GameStart.toTitle(false);
        GameStart.waitFor("animFrame", 44, 15000);
        GameStart.press(GameStart.FIRE);
        GameStart.waitFor("scene", 9, 15000);
        GameStart.press(GameStart.FIRE);
        GameStart.press(GameStart.DOWN);
        GameStart.press(GameStart.FIRE);
        GameStart.frames(6);
        GameStart.press(GameStart.FIRE);
        // New game: the intro and the first dialogue lead to the island map.
        while (GameStart.getInt("scene") != 10) {
            GameStart.press(GameStart.FIRE);
            GameStart.frames(1);
        }
        GameStart.press(GameStart.SOFT_RIGHT); // closes the first day's help
        // The pool (area 2) opens on the fifth day, and a sunscreen (items 10-13) costs 800.
        ((byte[]) GameStart.get("areaUnlocked"))[2] = 1;
        ((byte[]) GameStart.get("itemCounts"))[11] = 1;
        GameStart.press(GameStart.RIGHT);
        GameStart.press(GameStart.DOWN);
        GameStart.press(GameStart.FIRE);
        // FIRE is pressed until the area's overlay is open and the map scene (10) is current
        // again.
        while (!((Boolean) GameStart.get("overlayOpen")) || GameStart.getInt("scene") != 10) {
            GameStart.press(GameStart.FIRE);
            GameStart.frames(1);
        }
        GameStart.frames(6);
        GameStart.press(GameStart.FIRE); // 小游戏
        GameStart.frames(6);
        GameStart.press(GameStart.FIRE); // game 61
        GameStart.press(GameStart.LEFT);
        GameStart.press(GameStart.FIRE); // 是
        assertTrue(GameStart.waitFor("scene", 61, 15000));
        GameStart.toPlay();

        assertEquals("the sunscreen comes first", 0, GameStart.getInt("animationDelay"));
        assertEquals(1, GameStart.getInt("animationStep"));
        GameStart.press(GameStart.FIRE);
        // Byte 11 was set to 1 above, so taking the sunscreen with FIRE brings it back to 0.
        assertEquals("the sunscreen is used", 0, ((byte[]) GameStart.get("itemCounts"))[11]);
        assertEquals("then the oiling method", 1, GameStart.getInt("animationDelay"));
        // Three RIGHT presses move from method 0 to method 3; in mini-game mode, one press gives
        // method 1.
        GameStart.press(GameStart.RIGHT, 3);
        GameStart.press(GameStart.FIRE);
        assertEquals(2, GameStart.getInt("animationDelay"));
        for (int[] block : (int[][]) GameStart.get("valueGrid")) {
            assertTrue("method 3 shows digits 7 and 9", block[0] == 7 || block[0] == 9);
        }

        // One block to go, and none hit: the round is lost.
        GameStart.set("cursorY", 1);
        assertTrue(GameStart.waitFor("gameState", 3, 15000));
        assertEquals(Boolean.FALSE, GameStart.get("roundWon"));
        // A story round also writes flags[1][3], which is -1 after this loss.
        assertEquals(-1, ((byte[][]) GameStart.get("flags"))[1][3]);
    }
}
