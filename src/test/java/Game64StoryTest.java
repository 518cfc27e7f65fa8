/*
 * Plays the story's treasure hunt, game 64, to a win with Game64Test.strikeEveryItem. It then
 * seeds the random gift draw and checks that exactly one of the first three goods was added and
 * that the last line names it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Game 64, hidden treasure, in the story: a won round gives one of the first three goods. */
public class Game64StoryTest {

    @Test
    public void theGiftOfAWonRoundIsNamedAsTheGoodItAdds() throws Exception {
        MiniGameFlowTest.newStory(1); // 子琦
        // the forest and its treasure hunt are open (preconditions: later days open them)
        ((byte[]) GameStart.get("areaUnlocked"))[3] = 1;
        ((byte[][]) GameStart.get("flags"))[4][0] = -1;
        GameStart.press(GameStart.RIGHT);
        MiniGameFlowTest.openGameList(3);
        GameStart.press(GameStart.DOWN);
        GameStart.press(GameStart.FIRE);
        GameStart.press(GameStart.LEFT);
        GameStart.press(GameStart.FIRE); // 是
        assertTrue(GameStart.waitFor("scene", 64, 15000));
        GameStart.toPlay();
        Game64Test.strikeEveryItem();
        assertTrue("won", GameStart.waitFor("gameState", 3, 6000));
        // the gift is drawn from a known seed, which gives the second good
        GameStart.set("random", new Random(0));
        MiniGameFlowTest.fireUntil("state", 6);
        byte[] held = (byte[]) GameStart.get("itemCounts");
        String[] goods = {"芝士蛋糕", "海菲思沐浴露", "毛绒玩具"};
        // Whichever of the first three counts is 1 must be the good named in the last line, and
        // the sum below allows only one.
        for (int k = 0; k < 3; k++) {
            if (held[k] == 1) {
                assertEquals("您获得：" + goods[k], MiniGameFlowTest.lastLine());
            }
        }
        assertEquals(1, held[0] + held[1] + held[2]);
    }
}
