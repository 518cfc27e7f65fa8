/*
 * Drives each girl's week from the title to her ending, using StoryPlay's helpers together with
 * GameStart to read and set game fields by name. title runs once before all tests. Each test then
 * calls toMap with its own index, and may play a first night. After endDay7 it checks the text
 * lines and runs the credits and day 8. Text is checked through line() and lines(), and progress
 * through fields such as state, scene and selectedItem.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9's end: each girl's week, from a new game through a night to day 7's ending level with its
 * credits, day 8's ending, the still picture and the title. Day 7 and the affection of a week of
 * play are set on the map; the rest comes by keys.
 */
public class EndingTest extends StoryPlay {

    @BeforeClass
    public static void title() throws Exception {
        GameStart.toTitle(false);
    }

    /** A night on day 1: the girl's own area opens on day 2, and her morning text plays. */
    private static void firstNight(byte[] open, String morning) throws Exception {
        // comboCount is set before the rest, so the night starts from a known value.
        GameStart.set("comboCount", 5);
        restAtHotel();
        nightToMorning();
        assertEquals(2, i("dayCounter"));
        // The morning text is the first line shown once the day counter reaches 2.
        assertEquals(morning, line());
        through();
        until("scene", 10);
        // The whole unlocked-area array is compared, so each caller lists all six areas.
        assertArrayEquals(open, (byte[]) GameStart.get("areaUnlocked"));
        key(F2);
    }

    /** Runs the text to its credit line, sees the words crawl, and passes it. */
    private static void credits(int creditLine, int nextShown) throws Exception {
        // Stops as soon as selectedItem is at least creditLine; for example, credits(3, 5) calls
        // nextLine while selectedItem is 0, 1 or 2.
        while (i("selectedItem") < creditLine) {
            nextLine();
        }
        // The line after the credit line must end in a space.
        assertTrue(lines()[creditLine + 1].endsWith(" "));
        GameStart.frames(5);
        // After five frames, a cursorY above 0 shows that the crawl has moved.
        assertTrue("the credits crawl", i("cursorY") > 0);
        nextLine();
        assertEquals("the crawl's own line is not typed", nextShown, i("selectedItem"));
    }

    @Test
    public void ziqiWeekEndsWithCredits() throws Exception {
        toMap(0);
        endDay7(1500);
        assertEquals(5, i("state"));
        assertEquals("（61-0）", lines()[0]);
        credits(3, 5);
        day8("（49-0）"); // 1525
    }

    @Test
    public void yiqingWeekEndsOnTheNightMap() throws Exception {
        toMap(1);
        firstNight(new byte[] {1, 1, 1, 0, 0, 1}, "“是那个女孩……”");
        endDay7(1500);
        assertEquals("“听说今晚外面会有好看的东西，可到底是什么呢？”", line());
        nextLine();
        until("scene", 10); // the night map: 海滩 or 瞭望台
        // The night map opens on row 5, and LEFT is checked to move it to 4 before RIGHT and FIRE
        // pick the spot.
        assertEquals(5, i("selectedRow"));
        key(LEFT);
        assertEquals(4, i("selectedRow"));
        key(RIGHT);
        key(FIRE);
        assertEquals("（130-0）", lines()[0]);
        credits(9, 12);
        day8("（119-0）");
    }

    @Test
    public void sumanWeekEndsAbove2000() throws Exception {
        toMap(2);
        firstNight(new byte[] {1, 1, 0, 1, 1, 0}, "（132-0）");
        // 2500 is passed where the other weeks pass 1500, matching this test's ending above 2000.
        endDay7(2500);
        assertEquals("（197-0）", lines()[0]);
        credits(9, 11);
        day8("（185-0）");
    }
}
