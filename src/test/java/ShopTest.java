/*
 * Plays one story with 子琦 through the shop and the beach's gift list, checking coins, itemCounts,
 * affection and her replies. The game is set up once, in the class setup. The tests then run in
 * name order on that same game, each starting where the last left the map cursor and the item
 * counts. The three cakes bought in t1 are given in t2 and t3, and t5 counts on the 350 coins left
 * after them. The helpers open an area's list and pick a row with a yes/no answer, always waiting
 * on scene or tick fields before the next key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Shop and gifts (shared/jobs.md 10), played in one story with 子琦 (chapter 0, the card the
 * girl screen starts on). The tests run in name order on the one game: buy, give, then the rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    /**
     * Indices into itemCounts and into the shop's list for the goods the tests use.
     */
    static final int CHEESECAKE = 0, ESSAYS = 5, JUICE = 4, PAJAMAS = 9, SUNSCREEN = 10;

    /** A new story from the title: intro, girl card, 重新开始, first dialogue, map help closed. */
    @BeforeClass
    public static void toTheMap() throws Exception {
        GameStart.toTitle(true);
        GameStart.press(GameStart.FIRE); // skips the opening animation
        GameStart.press(GameStart.FIRE); // row 0
        assertTrue(GameStart.waitFor("scene", 18, 10000));
        // Fires through the intro until the girl cards (scene 9) show.
        pressUntilNot(18);
        assertEquals(9, GameStart.getInt("scene"));
        GameStart.press(GameStart.FIRE);
        // Six frames pass before DOWN, as in openList, so the card's submenu is ready.
        GameStart.frames(6);
        GameStart.press(GameStart.DOWN);
        GameStart.press(GameStart.FIRE); // 重新开始
        assertTrue(GameStart.waitFor("scene", 11, 10000));
        pressUntilNot(11);
        assertTrue(GameStart.waitFor("scene", 10, 10000));
        assertEquals(0, GameStart.getInt("chapter"));
        GameStart.press(GameStart.SOFT_RIGHT); // closes the map help
    }

    /** Fire through the text of the scene until it is left. */
    private static void pressUntilNot(int scene) throws Exception {
        // Capped at 60 presses, so a stuck scene ends the loop and the caller's scene assertion
        // reports it instead of hanging.
        for (int i = 0; i < 60 && GameStart.getInt("scene") == scene; i++) {
            GameStart.press(GameStart.FIRE);
            GameStart.frames(1);
        }
    }

    /** Presses just after a paint, as a map key that reloads map 0 must not meet one. */
    private static void pressAfterPaint(int key) throws Exception {
        // Waits at most 100 sleeps of 2 ms, about 200 ms, for frameTick to change, which marks a
        // paint just done. After that the key is pressed anyway.
        int tick = GameStart.getInt("frameTick");
        for (int i = 0; i < 100 && GameStart.getInt("frameTick") == tick; i++) {
            Thread.sleep(2);
        }
        GameStart.press(key);
    }

    /** From the map cursor on the area: its menu (after the first-visit text), row 1, the list. */
    private static void openList() throws Exception {
        GameStart.press(GameStart.FIRE);
        GameStart.frames(1);
        // The first-visit text may or may not appear; pressUntilNot copes with both, and the
        // area's overlay must be open afterwards.
        pressUntilNot(11);
        assertEquals(Boolean.TRUE, GameStart.get("overlayOpen"));
        GameStart.frames(6);
        GameStart.press(GameStart.DOWN); // 进入商店 / 赠送物品
        GameStart.press(GameStart.FIRE);
        assertTrue(GameStart.waitFor("scene", 13, 10000));
    }

    /** In the list: the row, fire, 是 (left from the default 否), fire. */
    private static void take(int row) throws Exception {
        // Steps one row at a time in either direction until selectedItem equals the wanted row.
        while (GameStart.getInt("selectedItem") < row) {
            GameStart.press(GameStart.DOWN);
        }
        while (GameStart.getInt("selectedItem") > row) {
            GameStart.press(GameStart.UP);
        }
        GameStart.press(GameStart.FIRE);
        GameStart.press(GameStart.LEFT);
        GameStart.press(GameStart.FIRE);
    }

    private static int count(int item) throws Exception {
        return ((byte[]) GameStart.get("itemCounts"))[item];
    }

    private static String[] lines() throws Exception {
        return (String[]) GameStart.get("lineTexts");
    }

    /** The beach (map row 5) from the map cursor on row 0, 1 or 5; its list of gifts. */
    private static void openGifts() throws Exception {
        // From row 1, UP reaches row 0; from row 0, LEFT reaches row 5. From row 5 no key is
        // pressed, and any other row fails the assertion.
        if (GameStart.getInt("selectedRow") == 1) {
            GameStart.press(GameStart.UP);
        }
        if (GameStart.getInt("selectedRow") == 0) {
            GameStart.press(GameStart.LEFT);
        }
        assertEquals(5, GameStart.getInt("selectedRow"));
        openList();
    }

    @Test
    public void t1BuyingCostsCoinsAndAddsTheItem() throws Exception {
        GameStart.press(GameStart.DOWN); // the shop area
        openList();
        // The shop is map row 1 but currentArea 2.
        assertEquals(2, GameStart.getInt("currentArea"));
        assertEquals("all 14 goods", 14, GameStart.getInt("itemCount"));
        // Five DOWNs select item 5. With four rows on screen, the cursor sits in the last visible
        // row, 2 (rows 2 to 5 shown).
        GameStart.press(GameStart.DOWN, 5);
        assertEquals(5, GameStart.getInt("selectedItem"));
        assertEquals("four rows show, scrolled to rows 2-5", 2, GameStart.getInt("cursorRow"));
        GameStart.press(GameStart.FIRE);
        assertEquals(Boolean.TRUE, GameStart.get("confirmPending"));
        assertEquals("否 is the default", 1, GameStart.getInt("cursorRow2"));
        // Fire on the default 否 cancels: coins stay 500 and no essays are added.
        GameStart.press(GameStart.FIRE);
        assertEquals(500, GameStart.getInt("coins"));
        assertEquals(0, count(ESSAYS));

        // Each cake costs 50: after n = 3 there are 350 coins and 3 cakes. A purchase sets
        // shopBannerTicks above 0; t4 and t5 expect it below 0 for a refusal.
        for (int n = 1; n <= 3; n++) {
            take(CHEESECAKE);
            assertEquals(500 - 50 * n, GameStart.getInt("coins"));
            assertEquals(n, count(CHEESECAKE));
            assertTrue("成功购入", GameStart.getInt("shopBannerTicks") > 0);
        }
        // Going back up to item 0 scrolls the list back, so the cursor shows in row 0.
        assertEquals(0, GameStart.getInt("cursorRow"));
        GameStart.frames(2);
        GameStart.press(GameStart.SOFT_RIGHT);
        assertTrue(GameStart.waitFor("scene", 10, 10000));
        assertEquals("back on the shop area", 1, GameStart.getInt("selectedRow"));
    }

    @Test
    public void t2GivingAGiftChangesAffectionAndBringsHerReaction() throws Exception {
        openGifts();
        // The gift list counts kinds held, and only cheesecakes are held.
        assertEquals("gifts held, with counts", 1, GameStart.getInt("itemCount"));
        take(CHEESECAKE);
        assertEquals(11, GameStart.getInt("scene"));
        assertEquals(2, count(CHEESECAKE));
        // 子琦 starts this story at 0 and gains 25 from a cheesecake.
        assertEquals(25, GameStart.getInt("affection"));
        assertEquals("子琦：“谢谢你，那我就不客气啦！”", lines()[0]);
        pressUntilNot(11);
        assertEquals(10, GameStart.getInt("scene"));
        // After the reply the map shows a note with the change. It is dismissed only after a
        // paint, through pressAfterPaint.
        assertEquals(Boolean.TRUE, GameStart.get("messageShown"));
        assertEquals("好感度增加25", GameStart.get("feedbackText"));
        GameStart.frames(1);
        pressAfterPaint(GameStart.FIRE); // dismisses the note
        assertEquals(Boolean.FALSE, GameStart.get("messageShown"));
    }

    @Test
    public void t3EachGirlHasHerOwnGiftTableAndTheSignShowsOnce() throws Exception {
        // The same cheesecake for the other two girls; the girl is set, as choosing her means a
        // new story.
        int[][] girls = {{1, -25}, {2, 10}};
        String[] replies = {"她收下了……恩？她把礼物给丢垃圾桶里了……", "她收下了，但并不是特别开心。"};
        String[] notes = {"好感度减少25", "好感度增加10"};
        for (int g = 0; g < 2; g++) {
            openGifts();
            int before = GameStart.getInt("affection");
            // The chapter is swapped only around the gift, so the map stays 子琦's story.
            GameStart.set("chapter", girls[g][0]);
            take(CHEESECAKE);
            GameStart.set("chapter", 0);
            // The expected value floors at 0: from 25, −25 gives 0, then +10 gives 10.
            assertEquals(Math.max(0, before + girls[g][1]), GameStart.getInt("affection"));
            String[] said = lines();
            // The reply is checked as the last line, since other lines can come before it.
            assertEquals(replies[g], said[said.length - 1]);
            pressUntilNot(11);
            assertEquals(notes[g], GameStart.get("feedbackText"));
            GameStart.frames(1);
            pressAfterPaint(GameStart.FIRE);
        }
        // t2 left two cakes and both are given here, so none remain.
        assertEquals(0, count(CHEESECAKE));
    }

    @Test
    public void t4SunscreenCannotBeGiven() throws Exception {
        // Only sunscreen (index 10) is held, so it is row 0 of the gift list.
        GameStart.set("itemCounts", new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0}); // won in a mini-game
        int affection = GameStart.getInt("affection");
        openGifts();
        take(0);
        // A refused gift stays in the list with a negative banner count, and changes neither the
        // sunscreen count nor affection.
        assertEquals("不能赠送", 13, GameStart.getInt("scene"));
        assertTrue(GameStart.getInt("shopBannerTicks") < 0);
        assertEquals(1, count(SUNSCREEN));
        assertEquals(affection, GameStart.getInt("affection"));
        GameStart.frames(2);
        GameStart.press(GameStart.SOFT_RIGHT);
        assertTrue(GameStart.waitFor("scene", 10, 10000));
    }

    @Test
    public void t5TooFewCoinsBuyNothingAndExactlyEnoughBuys() throws Exception {
        // t4 left the cursor on the beach, row 5.
        GameStart.press(GameStart.RIGHT); // row 5 to row 0
        GameStart.press(GameStart.DOWN); // the shop
        assertEquals(1, GameStart.getInt("selectedRow"));
        openList();
        // 500 minus three 50-coin cakes.
        assertEquals(350, GameStart.getInt("coins"));
        // Pajamas cost 500, more than 350, so nothing changes. Essays at 200 leave 150, and juice
        // at exactly 150 still sells, leaving 0.
        take(PAJAMAS); // 500
        assertTrue("您的钱不够", GameStart.getInt("shopBannerTicks") < 0);
        assertEquals(350, GameStart.getInt("coins"));
        assertEquals(0, count(PAJAMAS));
        take(ESSAYS); // 200
        assertEquals(150, GameStart.getInt("coins"));
        take(JUICE); // 150, all that is left
        assertEquals(0, GameStart.getInt("coins"));
        assertEquals(1, count(JUICE));
    }
}
