/*
 * Starts each girl's story from the title and plays her dialogue choices, checking that answers
 * change affection and that the story branches to the talk the answer picks. It uses the StoryPlay
 * helpers, so the console and thread check runs after every test. Affection, day and combo are set
 * directly to reach the talks without playing days. Each test ends with toTitle, leaving the next
 * one at the title menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 and 8: choose a girl and start; the dialogue, its answers and the story branches. */
public class StoryTest extends StoryPlay {

    @BeforeClass
    public static void title() throws Exception {
        GameStart.toTitle(false);
    }

    /** Each card starts its girl's story: the intro, 第一天's first dialogue, the map with its help. */
    @Test
    public void eachGirlStartsFromTheTitle() throws Exception {
        // The first line each girl's story opens with, by girl index.
        String[] firstText = {"（1-0）", "（63-0）", "（131-0）"};
        for (int girl = 0; girl < 3; girl++) {
            newGame(girl);
            assertEquals("card " + girl, girl, i("chapter"));
            // Maps girl index to card index: 子琦 is card 1, 怡青 card 0, 苏墁 card 2. Once chosen, her
            // card sits at x 120.
            int card = new int[] {1, 0, 2}[girl];
            assertEquals("her card slid to the middle", 120, ((int[][]) GameStart.get("blocks"))[card][0]);
            assertEquals(firstText[girl], lines()[0]);
            assertEquals(1, i("dayCounter"));
            assertEquals(500, i("coins"));
            // One entry per line shown: split drops the trailing empty piece after the last '|'.
            assertEquals(lines().length, through().split("\\|").length);
            until("scene", 10);
            assertEquals(Boolean.TRUE, GameStart.get("confirmOpen"));
            // The map opens on two help pages; after they close, the map's six rows are back.
            assertEquals("two help pages", 2, i("menuRowCount"));
            key(DOWN);
            assertEquals(1, i("selectedRow"));
            key(UP);
            assertEquals(0, i("selectedRow"));
            key(F2);
            assertEquals(Boolean.FALSE, GameStart.get("confirmOpen"));
            assertEquals(6, i("menuRowCount"));
            toTitle();
        }
    }

    /** The shop's outfit talk (子琦, 400 affection): three answers picked by left/right. */
    @Test
    public void answersChangeAffection() throws Exception {
        toMap(0);
        GameStart.set("affection", 400); // what a few days of gifts and games bring
        key(DOWN);
        key(FIRE);
        assertEquals("first visit", "（43-0）", lines()[0]);
        through();
        key(F2);
        key(FIRE);
        assertEquals("（62-0）", lines()[0]);
        nextLine();
        key(RIGHT); // B: +20
        nextLine();
        key(RIGHT, 3); // 后扣式, the last of two: +10
        // After three RIGHTs only two options exist, so branchIndex stays at 1, the last.
        assertEquals(1, i("branchIndex"));
        nextLine();
        key(RIGHT); // 粉色: +20
        nextLine();
        assertEquals("400 + 20 + 10 + 20 - 30", 420, i("affection"));
        assertEquals("这个样式我很喜欢，谢谢。", line());
        through();
        toTitle();
    }

    /** Talk 56 (子琦, day 5, pool) and talk 191 (苏墁, day 2, lookout) go on by the answer. */
    @Test
    public void storyBranchesOnTheAnswer() throws Exception {
        toMap(0);
        // Day 4 with comboCount 5, so resting at the hotel leads through the night into day 5.
        GameStart.set("dayCounter", 4);
        GameStart.set("comboCount", 5);
        restAtHotel();
        nightToMorning();
        through();
        until("scene", 10);
        key(F2);
        assertEquals(5, i("dayCounter"));
        GameStart.set("affection", 700);
        // DOWN then RIGHT moves the cursor to the pool.
        key(DOWN);
        key(RIGHT);
        key(FIRE);
        assertEquals("（56-0）", lines()[0]);
        nextLine();
        nextLine();
        // The question's first answer is lastOption 1.
        assertEquals(1, i("lastOption"));
        nextLine(); // the first answer
        assertEquals("（57-0）", lines()[0]);
        assertEquals("700 - 30 + 20", 690, i("affection"));
        through();
        toTitle();

        toMap(2);
        GameStart.set("comboCount", 5);
        restAtHotel();
        nightToMorning();
        through();
        until("scene", 10);
        key(F2);
        GameStart.set("affection", 100);
        // RIGHT then UP moves the cursor to the lookout.
        key(RIGHT);
        key(UP);
        key(FIRE);
        through(); // the lookout's first visit
        key(F2);
        key(FIRE);
        assertEquals("（191-0）", lines()[0]);
        while (i("selectedItem") < 7) {
            nextLine();
        }
        key(RIGHT); // the second answer
        nextLine();
        assertEquals("（193-0）", lines()[0]);
        assertEquals("100 - 30 - 30", 40, i("affection"));
        through();
        toTitle();
    }
}
