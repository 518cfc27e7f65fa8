/*
 * Plays 子琦's day-1 beach event in a new story, then works the title's replay menu. An unlocked
 * entry replays the same text in scene 11 and comes back to scene 16, a locked one does nothing,
 * and soft-right returns to the title. The tests reach the game's fields by name through GameStart
 * and drive keys with SaveTest's helpers. They share one running game, so each one first gets back
 * to the title on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 22: the replay menu (scene 16, title row 2) plays the story events finished in the story
 * (chapterProgress) in scene 11 and comes back. Plays through SaveTest's helpers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReplayTest {

    /**
     * Key codes copied from GameStart so the presses below read as directions.
     */
    static final int DOWN = GameStart.DOWN, RIGHT = GameStart.RIGHT, FIRE = GameStart.FIRE,
            SOFT_RIGHT = GameStart.SOFT_RIGHT;

    @Test
    public void aStoryEventUnlocksItsReplayWhichPlaysAndComesBack() throws Exception {
        SaveTest.newGame(1);
        // Precondition: the affection of a few gifts, which 子琦's day-1 beach event needs.
        GameStart.set("affection", 100);
        SaveTest.moveTo(5);
        GameStart.press(FIRE);
        assertEquals("（54-0）", ((String[]) GameStart.get("lineTexts"))[0]);
        SaveTest.toMap();
        // Finishing the event sets chapterProgress[0][0] to 1, which is what unlocks its replay
        // entry.
        assertEquals(1, ((byte[][]) GameStart.get("chapterProgress"))[0][0]);
        // This card is recorded here so the end of the test can show that it is still 1 after the
        // replay.
        assertEquals("the story's card", 1, ((byte[]) GameStart.get("cardFlags"))[5]);

        replayMenu();
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 11, 10000));
        assertEquals("（54-0）", ((String[]) GameStart.get("lineTexts"))[0]);
        assertNotNull(GameStart.get("backgroundImage"));
        SaveTest.finishText();
        assertTrue("the end of the replay returns to the menu", GameStart.waitFor("scene", 16, 10000));
        // The menu comes back with row 0 selected, the entry just replayed.
        assertEquals(0, GameStart.getInt("selectedRow"));
        assertEquals("a replay gives no card", 1, ((byte[]) GameStart.get("cardFlags"))[5]);
    }

    @Test
    public void aLockedEventDoesNothingAndSoftRightGoesBackToTheTitle() throws Exception {
        replayMenu();
        // One row down is an entry this game has not unlocked, so fire must leave scene 16 in
        // place and replaying false.
        GameStart.press(DOWN);
        GameStart.press(FIRE);
        GameStart.frames(2);
        assertEquals(16, GameStart.getInt("scene"));
        assertEquals(Boolean.FALSE, GameStart.get("replaying"));
        GameStart.press(SOFT_RIGHT);
        assertTrue(GameStart.waitFor("scene", 5, 10000));
    }

    @Test
    public void aReplayAtAFreshStartNamesTheGirlWithTheDefaultName() throws Exception {
        replayMenu();
        // Precondition: 怡青's third event, days into her story.
        ((byte[][]) GameStart.get("chapterProgress"))[1][2] = 1;
        GameStart.press(RIGHT);
        GameStart.press(DOWN, 2);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 11, 10000));
        assertEquals("？？：“（126-6）”", ((String[]) GameStart.get("lineTexts"))[6]);
    }

    /** Title row 2: the replay menu on 子琦's first event. */
    private static void replayMenu() throws Exception {
        // title() reaches the title menu from wherever the game is; two DOWNs then pick row 2.
        SaveTest.title();
        GameStart.press(DOWN, 2);
        GameStart.press(FIRE);
        assertTrue(GameStart.waitFor("scene", 16, 10000));
    }
}
