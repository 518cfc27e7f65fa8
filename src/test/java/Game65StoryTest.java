/*
 * Plays a new story as the second girl up to the race, game 65, using key presses and waits on
 * fields. It then checks the money: the coins stand at 400 after the fee, and rise to 710 after a
 * win with one extra coin. readText presses FIRE until the scene changes, up to 200 presses. For a
 * mini-game scene (60 and above) it also stops once gameState leaves 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 65, the race, in the story: a win pays the reward and 10 for each coin beyond those asked. */
public class Game65StoryTest {

    /** Presses fire until the scene's text is through. */
    static void readText(int scene) throws Exception {
        // The 200-press cap ends the loop even if the scene never changes.
        for (int i = 0; i < 200 && GameStart.getInt("scene") == scene
                && (scene < 60 || GameStart.getInt("gameState") == 0); i++) {
            GameStart.press(GameStart.FIRE);
            Thread.sleep(30);
        }
    }

    @Test
    public void coinsCollectedInTimeWinAndTheExtraCoinPaysMoney() throws Exception {
        // title row 0, the intro, the second girl, 重新开始, her first text
        GameStart.toTitle(false);
        GameStart.press(GameStart.SOFT_RIGHT);
        GameStart.press(GameStart.FIRE);
        GameStart.waitFor("scene", 18, 5000);
        readText(18);
        GameStart.waitFor("scene", 9, 5000);
        GameStart.press(GameStart.FIRE);
        GameStart.waitFor("delayFrames", 0, 3000);
        GameStart.press(GameStart.DOWN);
        GameStart.press(GameStart.FIRE);
        GameStart.waitFor("scene", 11, 5000);
        readText(11);
        GameStart.waitFor("scene", 10, 5000);
        // the map: F2 closes its help; the race's area (row 4) opens on day 2 (a precondition)
        GameStart.press(GameStart.SOFT_RIGHT);
        ((byte[]) GameStart.get("areaUnlocked"))[4] = 1;
        GameStart.press(GameStart.RIGHT);
        GameStart.press(GameStart.UP);
        GameStart.press(GameStart.FIRE);
        readText(11);
        // its menu: 小游戏, the race, 是
        GameStart.waitFor("delayFrames", 0, 3000);
        GameStart.press(GameStart.FIRE);
        GameStart.waitFor("delayFrames", 0, 3000);
        GameStart.press(GameStart.FIRE);
        GameStart.press(GameStart.LEFT);
        GameStart.press(GameStart.FIRE);
        GameStart.waitFor("scene", 65, 5000);
        readText(65);
        assertEquals("the fee is paid", 400, GameStart.getInt("coins"));
        GameStart.waitFor("animFrame", 20, 5000);
        GameStart.press(GameStart.FIRE);
        GameStart.waitFor("gameState", 2, 5000);

        // five coins down the middle lane, then a wall
        Game65Test.course(new int[] {3, 0, 5}, new int[] {3, 2, 5}, new int[] {3, 4, 5},
                new int[] {3, 6, 5}, new int[] {3, 8, 5}, new int[] {3, 10, 1});
        // One hold of FIRE brings aimSpeed to 4, as in Game65Test.
        Game65Test.hold(GameStart.FIRE, "aimSpeed", 4);
        assertTrue("five coins", GameStart.waitFor("collected", 5, 12000));
        assertTrue("the wall stops the player", GameStart.waitFor("aimSpeed", 0, 3000));
        // The wall stops the player without ending the race, so time is left and gameState stays
        // 2.
        assertFalse("the race runs till the time is out", GameStart.getInt("timeLeft") == 0);
        assertEquals(2, GameStart.getInt("gameState"));
        assertTrue(GameStart.waitFor("gameState", 3, 20000));
        assertEquals(0, GameStart.getInt("timeLeft"));
        assertEquals(Boolean.TRUE, GameStart.get("roundWon"));
        // 300 for the win plus 10 for the one coin beyond the four asked gives 310, and 400 + 310
        // = 710.
        assertEquals("the reward 300 and 10 for the coin beyond the four", 710, GameStart.getInt("coins"));
        String[] text = (String[]) GameStart.get("lineTexts");
        assertTrue(text[text.length - 1].startsWith("您获得310的金钱"));
    }
}
