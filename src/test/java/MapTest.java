/*
 * Plays the story's island map with the key and field helpers inherited from StoryPlay. Every test
 * starts from the title menu, which the BeforeClass method reaches once. One test walks the map
 * cursor and enters a locked area, an area with no event due and the shop on its first visit.
 * Another ends three days by resting, by playing ten games and by running short of coins, and
 * checks each night's coins, affection and newly opened area through assertNight. The last ends
 * day 7 below 1000 affection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: the island map, its areas and the ways a day ends (子琦). */
public class MapTest extends StoryPlay {

    @BeforeClass
    public static void title() throws Exception {
        // Runs once for the class and answers no to music; the tests then share the same running
        // game.
        GameStart.toTitle(false);
    }

    /** The cursor follows the links; a locked area only says so; an event plays; a menu opens. */
    @Test
    public void mapAreasLockedEventOrMenu() throws Exception {
        toMap(0);
        // Each pair is a key and the row the cursor must land on, so the links between areas are
        // checked in order and the walk ends back on row 0.
        int[][] moves = {{RIGHT, 3}, {UP, 4}, {DOWN, 3}, {DOWN, 2}, {LEFT, 1}, {UP, 0}, {LEFT, 5}, {RIGHT, 0}};
        for (int[] move : moves) {
            key(move[0]);
            assertEquals(move[1], i("selectedRow"));
        }
        key(RIGHT);
        key(FIRE); // 树林 opens on day 2
        // A locked area only raises messageShown with its text and opens no area menu; fire closes
        // it and the map stays at scene 10.
        assertEquals(Boolean.TRUE, GameStart.get("messageShown"));
        assertEquals("此地区暂未开放", GameStart.get("feedbackText"));
        assertEquals(Boolean.FALSE, GameStart.get("overlayOpen"));
        key(FIRE);
        assertEquals(Boolean.FALSE, GameStart.get("messageShown"));
        assertEquals(10, i("scene"));
        key(LEFT);
        key(LEFT);
        key(FIRE); // 海滩: no event due on day 1 at 0 affection
        assertEquals(10, i("scene"));
        assertEquals(Boolean.TRUE, GameStart.get("overlayOpen"));
        assertEquals(6, i("currentArea"));
        key(F2);
        key(RIGHT);
        key(DOWN);
        key(FIRE); // 商店: its first visit
        assertEquals(11, i("scene"));
        assertEquals("（43-0）", line());
        through();
        assertEquals("the shop menu after the talk", Boolean.TRUE, GameStart.get("overlayOpen"));
        assertEquals(2, i("currentArea"));
        key(F2);
        assertEquals(Boolean.FALSE, GameStart.get("overlayOpen"));
        toTitle();
    }

    /**
     * 休息 (refused before 5 activities), 10 activities and an empty purse each end a day: the
     * evening text, the night, 250 coins and 25 affection, the next area open, the morning text.
     * The texts follow the affection tiers.
     */
    @Test
    public void threeWaysToEndADay() throws Exception {
        toMap(0);
        // With comboCount 0, below the five activities needed, resting is refused with a line and
        // the day stays 1.
        restAtHotel();
        assertEquals("这么早就休息，太浪费美好时光了啊~", line());
        through();
        until("scene", 10);
        assertEquals(1, i("dayCounter"));

        GameStart.set("comboCount", 5); // five games played
        restAtHotel();
        // The night adds 250 coins and 25 affection, so the asserted 750 and 25 come from 500 and
        // 0.
        assertNight("（47-0）", "（2-0）", 2, 750, 25, new byte[] {1, 1, 0, 1, 0, 1}, "树林");

        GameStart.set("comboCount", 10); // ten games played
        // Affection 300 selects the next tier of texts, (47-1) and (2-1); at ten activities the
        // day ends by itself, with no key pressed to rest.
        GameStart.set("affection", 300);
        untilTrue("messageShown");
        assertEquals("今天很累了，该休息了。", GameStart.get("feedbackText"));
        key(FIRE);
        until("scene", 11);
        assertNight("（47-1）", "（2-1）", 3, 1000, 325, new byte[] {1, 1, 0, 1, 1, 1}, "瞭望台");

        // 20 coins counts as an empty purse and ends the day on its own; the night lifts the coins
        // to 270 and affection from 600 to 625, the tier of (47-2).
        GameStart.set("coins", 20); // spent in the shop
        GameStart.set("affection", 600);
        untilTrue("messageShown");
        assertEquals("不好，钱包空了，回去睡觉吧。", GameStart.get("feedbackText"));
        key(FIRE);
        until("scene", 11);
        assertNight("（47-2）", "（2-2）", 4, 270, 625, new byte[] {1, 1, 1, 1, 1, 1}, "游泳池");
        toTitle();
    }

    /** Day 7 ends at 1000 affection or less: the evening text, then day 8's lowest ending. */
    @Test
    public void day7Below1000HasNoEndingLevel() throws Exception {
        toMap(0);
        // 900 plus the night's 25 starts day 8 at 925, still under 1000, so day 8 opens with its
        // lowest ending, (48-0).
        endDay7(900);
        assertEquals("（47-2）", line());
        day8("（48-0）"); // 925
    }

    private static void assertNight(String evening, String morning, int day, int coins, int affection,
            byte[] open, String opened) throws Exception {
        assertEquals(evening, line());
        nightToMorning();
        assertEquals(day, i("dayCounter"));
        assertEquals(coins, i("coins"));
        assertEquals(affection, i("affection"));
        // Each night resets the activity count to 0.
        assertEquals(0, i("comboCount"));
        assertEquals(morning, line());
        through();
        until("scene", 10);
        until("menuRowCount", 1);
        assertArrayEquals(open, (byte[]) GameStart.get("areaUnlocked"));
        // The morning notice names the area that opened overnight; F2 then closes it.
        assertEquals(opened + "已经开放，不妨去看看哦~", ((String[][]) GameStart.get("dialogLines"))[0][0]);
        key(F2);
    }
}
