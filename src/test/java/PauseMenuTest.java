/*
 * Checks the pause menu that F1 opens, in mini-game mode and in the story, with GameStart for keys
 * and fields. startRound takes a game from its intro to play, and digWatermelons plays game 63 by
 * moving the cursor onto marked cells; MiniGameModeTest uses both as well. One test restarts a
 * running mini-game round and checks that its time, board and count reset. The other opens the
 * menu on the map, in a dialogue and in a story mini-game, and checks that resuming keeps each
 * one's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 23: the pause menu (F1) on the map, in a dialogue and in a mini-game, with 重新开始 in
 * mini-game mode; on the way, a story mini-game lost and played again.
 */
public class PauseMenuTest {

    static final int FIRE = GameStart.FIRE, UP = GameStart.UP, DOWN = GameStart.DOWN, LEFT = GameStart.LEFT,
            RIGHT = GameStart.RIGHT, F1 = GameStart.SOFT_LEFT, F2 = GameStart.SOFT_RIGHT;

    /** After a mini-game's intro text: the tutorial, when it opens, then the faces up to play. */
    static void startRound() throws Exception {
        // Up to 20 fire presses, a frame apart, clear the intro text (gameState 0).
        for (int i = 0; i < 20 && GameStart.getInt("gameState") == 0; i++) {
            GameStart.press(FIRE);
            GameStart.frames(1);
        }
        // The tutorial (-1) appears only on some starts; when it does, it gets twelve frames
        // before fire closes it.
        if (GameStart.getInt("gameState") == -1) {
            GameStart.frames(12);
            GameStart.press(FIRE);
        }
        assertTrue(GameStart.waitFor("gameState", 2, 10000));
    }

    /** Game 63: moves to the watermelons the board showed, up to `count` of them, and digs them up. */
    static void digWatermelons(int count) throws Exception {
        // The board is shown while hitCounter counts down, and play starts when it reaches 0.
        assertTrue(GameStart.waitFor("hitCounter", 0, 10000));
        int[][] board = (int[][]) GameStart.get("valueGrid");
        for (int r = 0; r < board.length; r++) {
            // The inner loop also runs to board.length, so the board is taken to be square.
            for (int c = 0; c < board.length; c++) {
                // Cells equal to 41 are the ones dug; count is decremented only on such cells, and
                // once it reaches 0 the rest are skipped.
                if (board[r][c] == 41 && count-- > 0) {
                    // Each press moves the cursor by one row or column, so the loops stop exactly
                    // on the cell.
                    while (GameStart.getInt("cursorRow") != r) {
                        GameStart.press(GameStart.getInt("cursorRow") < r ? DOWN : UP);
                    }
                    while (GameStart.getInt("shiftX") != c) {
                        GameStart.press(GameStart.getInt("shiftX") < c ? RIGHT : LEFT);
                    }
                    GameStart.press(FIRE);
                    // Waits up to 3 s for columnIndex 0, so the next cursor move starts after the
                    // dig.
                    assertTrue(GameStart.waitFor("columnIndex", 0, 3000));
                }
            }
        }
    }

    @Test
    public void restartInMiniGameModeStartsTheRoundOver() throws Exception {
        MiniGameFlowTest.toTitle();
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        assertEquals(50, GameStart.getInt("scene"));
        // precondition: 沙地寻瓜 was played in a story
        GameStart.set("clearedFlags", new byte[] {0, 0, 0, 1, 0, 0, 0, 0});
        GameStart.press(DOWN);
        GameStart.press(DOWN);
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 63, 15000));
        startRound();
        // The time falls from 20 to 19, which shows the clock is running before the pause.
        assertTrue(GameStart.waitFor("menuRowCount", 19, 10000)); // its clock runs
        GameStart.press(F1);
        assertEquals(12, GameStart.getInt("scene"));
        assertEquals("重新开始 in mini-game mode", 5, GameStart.getInt("menuRowCount"));
        // DOWN from 继续游戏 on the first row reaches 重新开始.
        GameStart.press(DOWN);
        GameStart.press(FIRE); // 重新开始
        assertEquals(63, GameStart.getInt("scene"));
        assertEquals("the full time again", 20, GameStart.getInt("menuRowCount"));
        assertEquals("the board shown again", 30, GameStart.getInt("hitCounter"));
        assertEquals(0, GameStart.getInt("collected"));
        assertTrue(GameStart.waitFor("gameState", 2, 10000));
        digWatermelons(1);
        // One watermelon dug after the restart gives collected 1, counted from the new round's 0.
        assertEquals(1, GameStart.getInt("collected"));
        GameStart.press(F1);
        GameStart.press(UP);
        GameStart.press(FIRE); // 主菜单
        assertTrue(GameStart.waitFor("scene", 5, 15000));
    }

    @Test
    public void pauseMenuOnMapInDialogueAndInStoryMiniGame() throws Exception {
        // Card 1 keeps the default card.
        MiniGameFlowTest.newStory(1);
        GameStart.press(DOWN); // the shop on the map
        GameStart.press(F1);
        assertEquals(12, GameStart.getInt("scene"));
        assertEquals("no 重新开始 in the story", 4, GameStart.getInt("menuRowCount"));
        // 音乐 turns the music on and off
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        assertEquals(Boolean.TRUE, GameStart.get("musicEnabled"));
        assertNotNull(GameStart.get("player"));
        GameStart.press(FIRE);
        assertEquals(Boolean.FALSE, GameStart.get("musicEnabled"));
        assertNull(GameStart.get("player"));
        // 帮助 opens the help pages and F2 comes back to the pause menu
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 6, 15000));
        GameStart.press(DOWN);
        assertEquals(1, GameStart.getInt("selectedRow"));
        // F2 from the help pages returns to the pause menu, not to the map.
        GameStart.press(F2);
        assertEquals(12, GameStart.getInt("scene"));
        assertEquals(4, GameStart.getInt("menuRowCount"));
        // 继续游戏: the map, its cursor still on the shop
        GameStart.press(FIRE);
        assertEquals(10, GameStart.getInt("scene"));
        assertEquals(1, GameStart.getInt("selectedRow"));
        assertEquals(6, GameStart.getInt("menuRowCount"));

        // in the shop's first dialogue
        GameStart.press(FIRE);
        assertEquals(11, GameStart.getInt("scene"));
        // The lines array is kept to check that resuming shows the same array instance, since
        // assertEquals compares arrays by identity.
        String[] lines = (String[]) GameStart.get("lineTexts");
        GameStart.press(F1);
        assertEquals(12, GameStart.getInt("scene"));
        GameStart.press(FIRE);
        assertEquals(11, GameStart.getInt("scene"));
        assertEquals(lines, GameStart.get("lineTexts"));
        assertEquals(7, GameStart.getInt("state"));
        MiniGameFlowTest.fireUntil("scene", 10);

        // in a story mini-game: its intro, its play, a lost round and 再来一次
        GameStart.frames(6);
        GameStart.press(FIRE); // 小游戏
        GameStart.frames(6);
        // Fire picks the shop's game, LEFT moves the fee prompt to 是, and fire accepts.
        GameStart.press(FIRE);
        GameStart.press(LEFT);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 60, 15000));
        GameStart.press(F1);
        assertEquals(12, GameStart.getInt("scene"));
        assertEquals(4, GameStart.getInt("menuRowCount"));
        // Resuming during the intro returns to gameState 0 with its text overlay still open.
        GameStart.press(FIRE);
        assertEquals(60, GameStart.getInt("scene"));
        assertEquals(0, GameStart.getInt("gameState"));
        assertEquals(Boolean.TRUE, GameStart.get("overlayOpen"));
        startRound();
        // Fire before aiming misses.
        GameStart.press(FIRE); // a miss
        GameStart.press(F1);
        assertEquals(12, GameStart.getInt("scene"));
        GameStart.press(FIRE);
        assertEquals(60, GameStart.getInt("scene"));
        assertEquals(2, GameStart.getInt("gameState"));
        assertEquals("one miss left two", 2, GameStart.getInt("missesLeft"));
        // Two more misses use up the rest and lose the round, which pays nothing.
        GameStart.press(FIRE);
        GameStart.press(FIRE);
        assertEquals(3, GameStart.getInt("gameState"));
        assertEquals("您获得0的金钱，好感度增加0。", MiniGameFlowTest.lastLine());
        assertTrue(GameStart.waitFor("gameState", 4, 5000));
        MiniGameFlowTest.fireUntil("gameState", 6);
        assertTrue(GameStart.waitFor("delayFrames", 0, 3000));
        int coins = GameStart.getInt("coins");
        GameStart.press(FIRE); // 再来一次: paid again, no tutorial
        // Playing again charges the 25-coin fee again and goes straight to gameState 1, skipping
        // the tutorial's -1.
        assertEquals(coins - 25, GameStart.getInt("coins"));
        assertEquals(1, GameStart.getInt("gameState"));
        // 主菜单
        GameStart.press(F1);
        GameStart.press(UP);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 5, 15000));
        // Back on the title, whose menu has seven rows.
        assertEquals(7, GameStart.getInt("menuRowCount"));
    }
}
