/*
 * Plays the hotel's save and load, the girl screen's 继续游戏, and the unlocks read back from the
 * record stores after a restart, all by key presses on the one shared emulator. The static helpers
 * here are also used by ReplayTest. Each helper leaves the game in a known scene that the next one
 * expects: 5 title, 18 intro, 9 girl cards, 11 text, 10 map, 13 list. Checks read game fields by
 * name. The record stores outlive a restart, so the save tests keep to different girls and one
 * test's save cannot change what another expects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11: the hotel's 保存游戏/载入存档, the girl screen's 继续游戏, and the "beach"/"beach2" record
 * stores read again when the MIDlet starts anew. The tests share one emulator and its record
 * stores, so each plays its own girl: card 1 is chapter 0 (子琦), card 0 chapter 1 (怡青). They
 * pass in any order; this one starts the emulator the fewest times.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    static final int UP = GameStart.UP, DOWN = GameStart.DOWN, LEFT = GameStart.LEFT,
            RIGHT = GameStart.RIGHT, FIRE = GameStart.FIRE, SOFT_LEFT = GameStart.SOFT_LEFT,
            SOFT_RIGHT = GameStart.SOFT_RIGHT;

    @Test
    public void continueStartsFreshWithoutASaveAndResumesItAfterARestart() throws Exception {
        // No save exists for card 0 yet, so 继续游戏 falls back to the story's first text instead of
        // the map.
        title();
        chooseGirl(0, 0);
        assertTrue(GameStart.waitFor("scene", 11, 10000));
        assertEquals("no save: the story starts", "（63-0）", ((String[]) GameStart.get("lineTexts"))[0]);
        toMap();
        hotelMenu(1);
        GameStart.press(FIRE);
        // 载入存档 without a save only shows this note, and the next fire dismisses it.
        assertEquals("您还没有存档", GameStart.get("feedbackText"));
        GameStart.press(FIRE);
        // A cake takes coins from 500 to 450 and itemCounts[0] to 1. The save that follows stores
        // those values, so the checks after the restart prove they came from storage.
        buyCake();
        hotelMenu(0);
        GameStart.press(FIRE);

        // launch restarts the MIDlet, so everything read after it was loaded anew.
        launch();
        chooseGirl(0, 0);
        assertTrue("继续游戏 goes straight to the map", GameStart.waitFor("scene", 10, 10000));
        assertEquals(1, GameStart.getInt("chapter"));
        assertEquals(450, GameStart.getInt("coins"));
        assertEquals(1, ((byte[]) GameStart.get("itemCounts"))[0]);
        assertEquals(1, GameStart.getInt("dayCounter"));
    }

    @Test
    public void saveThenLoadAtTheHotel() throws Exception {
        newGame(1);
        hotelMenu(0);
        assertEquals("是否存档", GameStart.get("statusText"));
        GameStart.press(FIRE);
        assertArrayEquals(new String[] {"保存成功。"}, (String[]) GameStart.get("lineTexts"));
        finishText();
        GameStart.press(SOFT_RIGHT);
        hotelMenu(0);
        // A second save asks to replace. The two soft-rights leave the question and the menu
        // without saving again.
        assertEquals("已有存档,是否替换", GameStart.get("statusText"));
        GameStart.press(SOFT_RIGHT);
        GameStart.press(SOFT_RIGHT);
        buyCake();
        // The cake is bought after the save, so the load below must undo it: back to 500 coins and
        // no cake.
        assertEquals(450, GameStart.getInt("coins"));
        hotelMenu(1);
        assertEquals("是否载入存档", GameStart.get("statusText"));
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 10, 10000));
        assertEquals(500, GameStart.getInt("coins"));
        assertEquals(0, ((byte[]) GameStart.get("itemCounts"))[0]);
        assertEquals(1, GameStart.getInt("dayCounter"));
        GameStart.frames(1);
    }

    @Test
    public void unlocksAreReadBackAtTheNextStart() throws Exception {
        newGame(1);
        // Precondition: the affection of a few gifts, which the day-1 beach event needs.
        GameStart.set("affection", 100);
        moveTo(5);
        GameStart.press(FIRE);
        assertEquals("（54-0）", ((String[]) GameStart.get("lineTexts"))[0]);
        toMap();
        moveTo(1);
        GameStart.press(FIRE);
        finishText();
        GameStart.waitFor("delayFrames", 0, 2000);
        GameStart.press(FIRE);
        GameStart.waitFor("delayFrames", 0, 2000);
        GameStart.press(FIRE);
        GameStart.press(LEFT);
        GameStart.press(FIRE);
        // From area row 1, these menu steps reach 有奖射击, which the story queues as pendingScene 60.
        assertEquals("有奖射击 starts in the story", 60, GameStart.getInt("pendingScene"));

        launch();
        // After the restart both the cleared flag and the finished event are 1, read back from the
        // record stores.
        assertEquals(1, ((byte[]) GameStart.get("clearedFlags"))[0]);
        assertEquals(1, ((byte[][]) GameStart.get("chapterProgress"))[0][0]);
        // Title row 1 opens scene 50. Fire there queues the same game, this time outside the
        // story.
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        assertEquals(50, GameStart.getInt("scene"));
        GameStart.press(FIRE);
        assertEquals("有奖射击 starts in mini-game mode", 60, GameStart.getInt("pendingScene"));
    }

    /** Starts the game, or quits it and starts it again, and leaves it at the title menu. */
    static void launch() throws Exception {
        // A non-null canvas means a game is already running, so it is restarted. Otherwise toTitle
        // starts the first one.
        if (GameStart.canvas != null) {
            GameStart.restart();
        }
        GameStart.toTitle(false);
        // A key during the opening animation only skips it.
        GameStart.press(UP);
    }

    /**
     * The title menu: from the map or a dialogue through the pause menu's 主菜单; from anywhere
     * else but the title by launch.
     */
    static void title() throws Exception {
        // -1 stands for no game yet, which falls through to launch.
        int scene = GameStart.canvas == null ? -1 : GameStart.getInt("scene");
        if (scene == 10 || scene == 11) {
            // On the map or in a dialogue, the pause menu's fourth row, 主菜单, leads to the title;
            // the UP after it is the same skip press launch makes.
            GameStart.press(SOFT_LEFT);
            GameStart.press(DOWN, 3);
            GameStart.press(FIRE);
            assertTrue(GameStart.waitFor("scene", 5, 10000));
            GameStart.press(UP);
        } else if (scene != 5) {
            launch();
        } else if (GameStart.getInt("animFrame") < 43) {
            GameStart.press(UP);
        }
    }

    /** Title row 0, the intro scroll, then girl card row and submenu item (0 继续游戏, 1 重新开始). */
    static void chooseGirl(int row, int item) throws Exception {
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 18, 10000));
        // Fires through the intro scroll until scene 18 is left.
        while (GameStart.getInt("scene") == 18) {
            GameStart.press(FIRE);
            GameStart.frames(1);
        }
        // Before each step it waits for scrollOffset to reach 0 so the press does not land
        // mid-slide. The direction comes from comparing rows: with row 1 selected and row 0
        // wanted, LEFT is pressed.
        while (GameStart.getInt("selectedRow") != row) {
            GameStart.waitFor("scrollOffset", 0, 2000);
            GameStart.press(row < GameStart.getInt("selectedRow") ? LEFT : RIGHT);
        }
        GameStart.press(FIRE);
        // The card's submenu is given until delayFrames is 0 before DOWN picks the item.
        GameStart.waitFor("delayFrames", 0, 2000);
        GameStart.press(DOWN, item);
        GameStart.press(FIRE);
    }

    /** A new story for the girl card row, on the map with its help panels closed. */
    static void newGame(int row) throws Exception {
        title();
        chooseGirl(row, 1);
        assertTrue(GameStart.waitFor("scene", 11, 10000));
        toMap();
    }

    /** Fire through the text of scene 11 until it ends. */
    static void finishText() throws Exception {
        // No press limit: it relies on the text ending and scene 11 being left.
        while (GameStart.getInt("scene") == 11) {
            GameStart.press(FIRE);
        }
    }

    /** Ends the text, waits for the map and closes its help panels if they are open. */
    static void toMap() throws Exception {
        finishText();
        assertTrue(GameStart.waitFor("scene", 10, 10000));
        GameStart.frames(1);
        // The help panels open only on some map arrivals, so confirmOpen decides whether
        // soft-right is needed to close them.
        if (Boolean.TRUE.equals(GameStart.get("confirmOpen"))) {
            GameStart.press(SOFT_RIGHT);
        }
    }

    /** Moves the map cursor along the map's links to area row 0 (hotel), 1 (shop) or 5 (beach). */
    static void moveTo(int area) throws Exception {
        // Indexed by the current row, it gives the key that moves toward row 0. Row 1 presses UP
        // and row 5 presses RIGHT, each landing on row 0. Entry 0 is never read, since the loop
        // stops at row 0.
        int[] toHotel = {0, UP, UP, LEFT, DOWN, RIGHT};
        while (GameStart.getInt("selectedRow") != 0) {
            GameStart.press(toHotel[GameStart.getInt("selectedRow")]);
        }
        // From row 0, DOWN reaches the shop (row 1) and LEFT the beach (row 5). Area 0 needs no
        // further key.
        if (area == 1) {
            GameStart.press(DOWN);
        } else if (area == 5) {
            GameStart.press(LEFT);
        }
    }

    /** Hotel menu row (0 保存游戏, 1 载入存档), leaving its yes/no question open on 是. */
    static void hotelMenu(int row) throws Exception {
        moveTo(0);
        GameStart.press(FIRE);
        // Both waits let delayFrames reach 0, once after the menu opens and once after its row is
        // chosen, so the caller's next key meets a settled screen.
        GameStart.waitFor("delayFrames", 0, 2000);
        GameStart.press(DOWN, row);
        GameStart.press(FIRE);
        GameStart.waitFor("delayFrames", 0, 2000);
    }

    /** The shop's first item, a 50-coin cake, bought; back on the map. */
    static void buyCake() throws Exception {
        moveTo(1);
        // After the first-visit text, DOWN and fire open the list (scene 13). Fire, LEFT to 是, and
        // fire buy item 0; soft-right leaves for the map.
        GameStart.press(FIRE);
        finishText();
        GameStart.waitFor("delayFrames", 0, 2000);
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 13, 10000));
        GameStart.press(FIRE);
        GameStart.press(LEFT);
        GameStart.press(FIRE);
        GameStart.press(SOFT_RIGHT);
        assertTrue(GameStart.waitFor("scene", 10, 10000));
        GameStart.frames(1);
    }
}
