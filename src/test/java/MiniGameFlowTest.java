/*
 * Plays one story mini-game from start to exit on the live emulator, with GameStart for keys and
 * fields. toTitle, newStory and openGameList walk from any screen to the title, a new story and an
 * area's game list. fireUntil presses fire until a field reaches a value, lastLine reads the text
 * shown, and shootTargets steers the sights with held keys. The test first clears the saved unlock
 * record, then checks refusals that cost nothing, a declined and an accepted fee, a won round's
 * reward and gift, and the way back to the map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 12: a mini-game reached from an area's 小游戏 menu in the story, up to its result and the way out. */
public class MiniGameFlowTest {

    static final int FIRE = GameStart.FIRE, UP = GameStart.UP, DOWN = GameStart.DOWN, LEFT = GameStart.LEFT,
            RIGHT = GameStart.RIGHT, F1 = GameStart.SOFT_LEFT, F2 = GameStart.SOFT_RIGHT;

    /** From wherever the previous test left the game: the title menu, its opening skipped. */
    static void toTitle() throws Exception {
        if (GameStart.canvas == null) {
            GameStart.toTitle(false);
        }
        // Scene 4 is waited out, up to 100 times 50 ms, before deciding where the game is.
        for (int i = 0; i < 100 && GameStart.getInt("scene") == 4; i++) {
            GameStart.frames(0);
        }
        if (GameStart.getInt("scene") != 5) {
            // Anywhere else the pause menu is opened, and UP from its first row wraps to the last.
            GameStart.press(F1);
            GameStart.press(UP);
            GameStart.press(FIRE); // 主菜单, the last row of the pause menu
            assertTrue(GameStart.waitFor("scene", 5, 15000));
        }
        GameStart.frames(1);
        GameStart.press(F2); // skips the title's opening
        GameStart.frames(1);
    }

    /** Title row 0: a new story with the girl of card row `card`, up to the island map. */
    static void newStory(int card) throws Exception {
        toTitle();
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 18, 15000));
        while (GameStart.getInt("scene") == 18) {
            GameStart.press(FIRE);
            GameStart.frames(1);
        }
        assertTrue(GameStart.waitFor("scene", 9, 15000));
        // Card 0 lies left of the default card; any other value keeps the default, which the tests
        // pass as card 1.
        if (card == 0) {
            GameStart.press(LEFT);
            GameStart.frames(7);
        }
        GameStart.press(FIRE);
        GameStart.frames(6);
        GameStart.press(DOWN); // 重新开始
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 11, 15000));
        // Fires through the opening dialogue until the map, scene 10, shows.
        fireUntil("scene", 10);
        GameStart.frames(2);
        GameStart.press(F2); // closes the map's help panel
    }

    /** Presses fire, a frame apart, until the int field has the value. */
    static void fireUntil(String field, int value) throws Exception {
        for (int i = 0; i < 100 && GameStart.getInt(field) != value; i++) {
            GameStart.press(FIRE);
            GameStart.frames(1);
        }
        // Fails with the field's name when 100 presses did not reach the value.
        assertEquals(field, value, GameStart.getInt(field));
    }

    /** On the map: enters area `row` and opens its 小游戏 list (playing the area's event first). */
    static void openGameList(int row) throws Exception {
        assertEquals(row, GameStart.getInt("selectedRow"));
        GameStart.press(FIRE);
        GameStart.frames(1);
        // A due event opens a dialogue first; fire is pressed through it, up to 50 times, until
        // the map scene and the area's menu are back.
        for (int i = 0; i < 50 && GameStart.getInt("scene") != 10; i++) {
            GameStart.press(FIRE);
            GameStart.frames(1);
        }
        assertEquals(10, GameStart.getInt("scene"));
        assertEquals(Boolean.TRUE, GameStart.get("overlayOpen"));
        GameStart.frames(6);
        GameStart.press(FIRE); // 小游戏
        assertEquals(Boolean.TRUE, GameStart.get("active"));
        GameStart.frames(6);
    }

    static String lastLine() throws Exception {
        String[] lines = (String[]) GameStart.get("lineTexts");
        // Throws when no line is shown, because an empty array has no last element.
        return lines[lines.length - 1];
    }

    /** Game 60: steers the sights to the next target, on the bobbing strip, and fires when it is under them. */
    static void shootTargets() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        // The arrow currently held, or 0 for none; arrows are held through direct keyPressed calls
        // because press releases at once.
        int held = 0;
        while (GameStart.getInt("gameState") == 2 && System.currentTimeMillis() < end) {
            int[][] targets = (int[][]) GameStart.get("valueGrid");
            Image[] images = (Image[]) GameStart.get("gameImages");
            int x = GameStart.getInt("eventState"), y = GameStart.getInt("cursorRow"), bob = GameStart.getInt("bobOffset");
            // Image 22's size is used as a target's size.
            int w = images[22].getWidth(), h = images[22].getHeight();
            int[] next = null;
            for (int[] t : targets) {
                // Candidates are targets with an even second value whose right edge is past x 20,
                // and the leftmost of them is chased.
                if (t[1] % 2 == 0 && t[0] + w > 20 && (next == null || t[0] < next[0])) {
                    next = t;
                }
            }
            // dy compares the sights with the target's centre on the strip: with bob 3 and h 40
            // the centre is 180 + 3 - 20 = 163, so y 170 gives dy 7 and UP is wanted.
            int dy = y - (180 + bob - h / 2), dx = next == null ? 0 : x - (next[0] + w / 2);
            // Fires only when the sights are at least 6 pixels inside the target on every side:
            // for w 40, dx must lie between -14 and 14.
            if (next != null && dx > -w / 2 + 6 && dx < w / 2 - 6 && dy > -h / 2 + 6 && dy < h / 2 - 6) {
                GameStart.press(FIRE);
                held = 0; // any key's release lets go of the held one
            }
            // Vertical error beyond 6 pixels is corrected first, then horizontal error beyond 4;
            // inside both, no key is wanted.
            int want = dy > 6 ? UP : dy < -6 ? DOWN : dx > 4 ? LEFT : dx < -4 ? RIGHT : 0;
            // Keys change only when the wanted arrow differs, so a held arrow keeps moving the
            // sights between polls.
            if (want != held) {
                GameStart.canvas.keyReleased(held);
                if (want != 0) {
                    GameStart.canvas.keyPressed(want);
                }
                held = want;
            }
            Thread.sleep(20);
        }
        // Lets go of any arrow still held when the round ends or the 40 s run out.
        GameStart.canvas.keyReleased(held);
    }

    @Test
    public void storyMiniGameRefusedOrPaidPlayedWonAndLeft() throws Exception {
        // a phone on which no mini-game was ever played
        toTitle();
        // Eight zero flags, written both to record 1 of the beach2 store and to the canvas, so the
        // saved and live unlocks agree.
        byte[] none = new byte[8];
        new SaveStore("beach2").saveRecord(1, none);
        GameStart.set("clearedFlags", none.clone());

        newStory(0); // 怡青: the pool is open on the first day
        GameStart.set("affection", 100); // precondition: she no longer turns the player away there
        GameStart.press(DOWN);
        GameStart.press(RIGHT); // the pool
        openGameList(2);
        assertArrayEquals("亲密接触, and 非常男女 still locked", new byte[] {1, -2}, (byte[]) GameStart.get("dataBlock"));
        // refused: short of coins, without sunscreen, locked; each goes back to the area's menu
        GameStart.set("coins", 90); // precondition: fewer coins than the 100 fee
        // Short of the fee, fire opens a dialogue, scene 11, instead of the game.
        GameStart.press(FIRE);
        assertEquals(11, GameStart.getInt("scene"));
        assertEquals("您的钱不够。", lastLine());
        fireUntil("scene", 10);
        assertEquals(Boolean.TRUE, GameStart.get("overlayOpen"));
        GameStart.set("coins", 500);
        GameStart.frames(6);
        // Reopens the game list; with enough coins, the same first game is now refused for want of
        // sunscreen.
        GameStart.press(FIRE);
        GameStart.frames(6);
        GameStart.press(FIRE);
        assertEquals("您没有携带防晒霜。", lastLine());
        fireUntil("scene", 10);
        GameStart.frames(6);
        GameStart.press(FIRE);
        GameStart.frames(6);
        // The second game, 非常男女, is the locked one.
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        assertEquals("游戏未开启。", lastLine());
        fireUntil("scene", 10);
        // None of the three refusals took coins or counted as an activity.
        assertEquals(500, GameStart.getInt("coins"));
        assertEquals(0, GameStart.getInt("comboCount"));
        GameStart.frames(6);
        GameStart.press(DOWN);
        GameStart.press(DOWN);
        GameStart.press(FIRE); // 离开 the pool
        assertEquals(Boolean.FALSE, GameStart.get("overlayOpen"));

        GameStart.press(LEFT); // the shop
        openGameList(1);
        // its only game, 有奖射击, asks its fee; 否 is the default and declines
        GameStart.press(FIRE);
        assertEquals(Boolean.TRUE, GameStart.get("confirmPending"));
        // cursorRow2 1 is the default 否, so the first fire declines and the map stays.
        assertEquals(1, GameStart.getInt("cursorRow2"));
        GameStart.press(FIRE);
        assertEquals(Boolean.FALSE, GameStart.get("confirmPending"));
        assertEquals(10, GameStart.getInt("scene"));
        // The next fire brings the fee prompt back, where LEFT moves to 是.
        GameStart.press(FIRE);
        GameStart.press(LEFT);
        GameStart.press(FIRE); // 是
        assertTrue(GameStart.waitFor("scene", 60, 15000));
        // Starting the game marks it cleared at once, in the live flags and in record 1.
        assertEquals(1, ((byte[]) GameStart.get("clearedFlags"))[0]);
        assertEquals("unlocked for mini-game mode, also after a restart", 1, new SaveStore("beach2").readRecord(1)[0]);
        // the intro text, then the fee is paid and the tutorial opens
        assertEquals(0, GameStart.getInt("gameState"));
        assertEquals("（173-0）", ((String[]) GameStart.get("lineTexts"))[0]);
        fireUntil("gameState", -1);
        // The 25-coin fee is taken when the intro ends: 500 becomes 475.
        assertEquals(475, GameStart.getInt("coins"));
        // The tutorial gets twelve frames before fire closes it.
        GameStart.frames(12);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("gameState", 2, 10000));
        // a won round pays its reward, raises affection and gives its gift
        shootTargets();
        assertEquals(3, GameStart.getInt("gameState"));
        assertTrue((Boolean) GameStart.get("roundWon"));
        // 475 plus the reward of 50 is 525, and affection rises from 100 to 110.
        assertEquals(525, GameStart.getInt("coins"));
        assertEquals(110, GameStart.getInt("affection"));
        assertEquals("您获得50的金钱，好感度增加10。", lastLine());
        assertTrue(GameStart.waitFor("gameState", 4, 5000));
        fireUntil("state", 6);
        assertEquals("您获得：毛绒玩具", lastLine());
        // The gift is counted in itemCounts slot 2.
        assertEquals(1, ((byte[]) GameStart.get("itemCounts"))[2]);
        fireUntil("gameState", 6);
        // Keys on the result menu are sent only after delayFrames runs down to 0.
        assertTrue(GameStart.waitFor("delayFrames", 0, 3000));
        // 离开 goes back to the map
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 10, 15000));
        assertEquals(525, GameStart.getInt("coins"));
        // The paid round counts as one activity, and leaving costs nothing more.
        assertEquals(1, GameStart.getInt("comboCount"));
        GameStart.frames(6);
        assertEquals("the first 离开 opens a help panel", Boolean.TRUE, GameStart.get("confirmOpen"));
        GameStart.press(F2);
        assertEquals(Boolean.FALSE, GameStart.get("confirmOpen"));
    }
}
