/*
 * Plays mini-game mode, the title's second row, with GameStart and the helpers of MiniGameFlowTest
 * and PauseMenuTest. The one test checks the list of eight games, leaving it and reopening it, a
 * locked row and row 1's girl choice. It then plays a free round that is lost, a won round
 * followed by the next level, and leaves through the pause menu to start another game with a
 * chosen girl. Which games are unlocked is set by replacing clearedFlags on the live canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: mini-game mode (title row 1): its list, a lost round, a won round and the next level. */
public class MiniGameModeTest {

    static final int FIRE = GameStart.FIRE, UP = GameStart.UP, DOWN = GameStart.DOWN, F1 = GameStart.SOFT_LEFT,
            F2 = GameStart.SOFT_RIGHT;

    @Test
    public void listLockedGirlChoiceLossAndNextLevel() throws Exception {
        MiniGameFlowTest.toTitle();
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        assertEquals(50, GameStart.getInt("scene"));
        assertEquals(8, GameStart.getInt("menuRowCount"));
        // F2 leaves the list for the title; after a frame, F2 skips its opening before DOWN and
        // FIRE reopen the list.
        GameStart.press(F2);
        assertTrue(GameStart.waitFor("scene", 5, 15000));
        GameStart.frames(1);
        GameStart.press(F2);
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        assertEquals(50, GameStart.getInt("scene"));
        // precondition: 有奖射击 and 沙地寻瓜 were played in a story; the rest are locked
        GameStart.set("clearedFlags", new byte[] {1, 0, 0, 1, 0, 0, 0, 0});

        // The cursor starts on row 0, so UP wraps to the last row.
        GameStart.press(UP); // row 7, locked
        GameStart.press(FIRE);
        assertEquals(50, GameStart.getInt("scene"));
        // A locked row opens neither a game nor an overlay.
        assertEquals(Boolean.FALSE, GameStart.get("overlayOpen"));
        GameStart.set("clearedFlags", new byte[] {1, 1, 0, 1, 0, 0, 0, 0});
        // From row 7, DOWN wraps back to row 0 and the next DOWN reaches row 1.
        GameStart.press(DOWN);
        GameStart.press(DOWN); // row 1 asks for a girl first
        GameStart.press(FIRE);
        assertEquals(50, GameStart.getInt("scene"));
        assertEquals(Boolean.TRUE, GameStart.get("overlayOpen"));
        // The girl choice has three rows, and DOWN selects the second.
        assertEquals(3, GameStart.getInt("itemCount"));
        GameStart.press(DOWN);
        assertEquals(1, GameStart.getInt("selectedItem"));
        GameStart.press(F2); // back to the list
        assertEquals(Boolean.FALSE, GameStart.get("overlayOpen"));
        assertEquals(50, GameStart.getInt("scene"));

        // 有奖射击, free of charge, lost: back to the list
        int coins = GameStart.getInt("coins");
        GameStart.press(UP);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 60, 15000));
        assertEquals("小游戏模式，挑战您的极限", MiniGameFlowTest.lastLine());
        PauseMenuTest.startRound();
        // Three shots at once, with no aiming; in PauseMenuTest one such miss leaves missesLeft at
        // 2, so these end the round, and the loss returns to the list.
        GameStart.press(FIRE);
        GameStart.press(FIRE);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 50, 10000));
        assertEquals(Boolean.FALSE, GameStart.get("overlayOpen"));

        // 沙地寻瓜 won: 下一关 plays the next level
        GameStart.press(DOWN);
        GameStart.press(DOWN);
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 63, 15000));
        PauseMenuTest.startRound();
        assertEquals("time", 20, GameStart.getInt("menuRowCount"));
        // 99 is more than the board holds, so every watermelon shown is dug.
        PauseMenuTest.digWatermelons(99);
        assertTrue(GameStart.waitFor("gameState", 6, 10000));
        // The win raises gameLevel from 0 to 1 before 下一关 is chosen.
        assertEquals(1, GameStart.getInt("gameLevel"));
        assertTrue(GameStart.waitFor("delayFrames", 0, 3000));
        GameStart.frames(1);
        GameStart.press(FIRE); // 下一关
        // menuRowCount holds the round's time, which started at 20 on the first level.
        assertEquals(19, GameStart.getInt("menuRowCount"));
        assertTrue(GameStart.waitFor("gameState", 2, 10000));
        // Two rounds later the coins are unchanged.
        assertEquals(coins, GameStart.getInt("coins"));

        // 主菜单 from the pause menu; then 亲密接触 with the girl chosen
        GameStart.press(F1);
        // Mini-game mode's pause menu has five rows, one more than the story's four, and UP wraps
        // to 主菜单.
        assertEquals(5, GameStart.getInt("menuRowCount"));
        GameStart.press(UP);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 5, 15000));
        assertEquals(Boolean.FALSE, GameStart.get("practiceMode"));
        GameStart.frames(1);
        // F2 skips the opening, DOWN and FIRE open the list, DOWN and FIRE pick row 1, and DOWN
        // and FIRE pick the second girl.
        GameStart.press(F2);
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 61, 15000));
        assertEquals("怡青", 1, GameStart.getInt("chapter"));
        assertEquals("小游戏模式，挑战您的极限", MiniGameFlowTest.lastLine());
        GameStart.press(F1);
        GameStart.press(UP);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 5, 15000));
    }
}
