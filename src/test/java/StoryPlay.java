/*
 * Holds the key-driving helpers that the story test classes extend, and a console check that runs
 * after every test. Every line printed after the class setup is copied into one buffer. After each
 * test, the game thread must still be alive and the buffer must hold neither "Exception" nor
 * "err!". The helpers press keys with a 30 ms pause and wait on scene, scrollOffset and
 * delayFrames fields with bounded loops. Each one ends in the scene the next expects, such as
 * newGame in scene 11, toMap on the map and toTitle in scene 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Plays the story by keys for StoryTest, MapTest and EndingTest. Keys go through the emulator's
 * event queue (Display.callSerially), as a real key does, so that they never run in the middle of
 * a paint. Every test ends with the game thread alive and no exception or missing image on the
 * console.
 */
class StoryPlay {

    /**
     * Filled by the tee streams and never cleared, so output from one test still fails the check
     * after every later test.
     */
    static final StringBuffer console = new StringBuffer();

    static final int FIRE = GameStart.FIRE, UP = GameStart.UP, DOWN = GameStart.DOWN,
            LEFT = GameStart.LEFT, RIGHT = GameStart.RIGHT, F1 = GameStart.SOFT_LEFT, F2 = GameStart.SOFT_RIGHT;

    /** Card keys from the middle card (子琦): none, left (怡青), right (苏墁); chapters 0, 1, 2. */
    static final int[][] CARD_KEYS = {{}, {LEFT}, {RIGHT}};

    @BeforeClass
    public static void watchConsole() {
        // Both streams are wrapped so output still reaches the real console while being recorded.
        System.setErr(tee(System.err));
        System.setOut(tee(System.out));
    }

    private static PrintStream tee(final PrintStream out) {
        return new PrintStream(new OutputStream() {
            // Each byte is appended as one char, so non-ASCII text is garbled in the buffer. The
            // check only looks for ASCII words, so this does not matter.
            public void write(int b) {
                out.write(b);
                console.append((char) b);
            }
        }, true);
    }

    @After
    public void gameRunsAndConsoleClean() throws Exception {
        // The game's own thread must still be running after the test.
        assertTrue("the game thread runs", ((Thread) GameStart.get("thread")).isAlive());
        assertFalse(console.toString(), console.indexOf("Exception") >= 0 || console.indexOf("err!") >= 0);
    }

    static void key(final int k) throws Exception {
        GameStart.press(k);
        // A 30 ms pause after each key gives the game time to act on it before the next one.
        Thread.sleep(30);
    }

    static void key(int k, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(k);
        }
    }

    static int i(String field) throws Exception {
        return GameStart.getInt(field);
    }

    static void until(String field, int value) throws Exception {
        // The error names the current scene to show where play stopped.
        if (!GameStart.waitFor(field, value, 15000)) {
            throw new AssertionError(field + " never became " + value + " (scene " + i("scene") + ")");
        }
    }

    static void untilTrue(String flag) throws Exception {
        // Gives the flag up to 150 frames to become true, then asserts it.
        for (int n = 0; n < 150 && !Boolean.TRUE.equals(GameStart.get(flag)); n++) {
            GameStart.frames(0);
        }
        assertTrue(flag, Boolean.TRUE.equals(GameStart.get(flag)));
    }

    /** The line on screen in scene 11. */
    static String line() throws Exception {
        // lineTexts indexed by selectedItem is the line on screen.
        return ((String[]) GameStart.get("lineTexts"))[i("selectedItem")];
    }

    static String[] lines() throws Exception {
        return (String[]) GameStart.get("lineTexts");
    }

    /** Fire until the next line of the text (or another scene) is on screen. */
    static void nextLine() throws Exception {
        int item = i("selectedItem");
        // Up to 5 fires, stopping once selectedItem moves or scene 11 is left.
        for (int n = 0; n < 5 && i("scene") == 11 && i("selectedItem") == item; n++) {
            key(FIRE);
        }
    }

    /** Fire through the text on screen until the scene changes; returns every line shown. */
    static String through() throws Exception {
        StringBuilder shown = new StringBuilder();
        String last = null;
        // Each line is recorded once, followed by '|', even if it stays up for several fires. The
        // loop is capped at 400 presses.
        for (int n = 0; n < 400 && i("scene") == 11; n++) {
            if (!line().equals(last)) {
                last = line();
                shown.append(last).append('|');
            }
            key(FIRE);
        }
        if (i("scene") == 11) {
            throw new AssertionError("the text never ended at " + line());
        }
        return shown.toString();
    }

    /** From the title menu: 开始游戏, the intro, the card of the girl, 重新开始; ends in the first dialogue. */
    static void newGame(int girl) throws Exception {
        until("scene", 5);
        // Up to 5 fires leave the title, and up to 20 go through the intro.
        for (int n = 0; n < 5 && i("scene") == 5; n++) {
            key(FIRE);
        }
        until("scene", 18);
        for (int n = 0; n < 20 && i("scene") == 18; n++) {
            key(FIRE);
        }
        until("scene", 9);
        // Each card key waits for the slide to settle (scrollOffset 0). DOWN then picks 重新开始.
        for (int k : CARD_KEYS[girl]) {
            key(k);
            until("scrollOffset", 0);
        }
        key(FIRE);
        until("delayFrames", 0);
        key(DOWN);
        key(FIRE);
        until("scene", 11);
    }

    /** A new game through its first dialogue to the map, help panels closed. */
    static void toMap(int girl) throws Exception {
        newGame(girl);
        through();
        until("scene", 10);
        key(F2);
    }

    /** Pause menu, 主菜单: back to the title from the map or a dialogue. */
    static void toTitle() throws Exception {
        // Waits up to 100 frames while the scene is 4, before F1 opens the pause menu (scene 12).
        for (int n = 0; n < 100 && i("scene") == 4; n++) {
            GameStart.frames(0);
        }
        key(F1);
        until("scene", 12);
        // Row 3 of the pause menu is 主菜单.
        key(DOWN, 3);
        key(FIRE);
        until("scene", 5);
    }

    /** From the map cursor on the hotel: 休息. */
    static void restAtHotel() throws Exception {
        key(FIRE);
        until("delayFrames", 0);
        // Row 2 of the hotel menu is 休息.
        key(DOWN, 2);
        key(FIRE);
        until("scene", 11);
    }

    /** From the evening text of a day: the transition, then the morning text of the next. */
    static void nightToMorning() throws Exception {
        through();
        // Scene 14 is the transition shown between the two texts.
        until("scene", 14);
        until("scene", 11);
    }

    /** Ten games on day 7 with the given affection; returns at the first text of the night. */
    static void endDay7(int affection) throws Exception {
        // The day, affection and comboCount are set directly. The note that follows is dismissed,
        // and the night's text (scene 11) comes next.
        GameStart.set("dayCounter", 7);
        GameStart.set("affection", affection);
        GameStart.set("comboCount", 10);
        untilTrue("messageShown");
        key(FIRE);
        until("scene", 11);
    }

    /** From the night's text: day 8, its ending text, the still picture, any key to the title. */
    static void day8(String ending) throws Exception {
        through();
        until("scene", 14);
        until("scene", 11);
        assertEquals(8, i("dayCounter"));
        assertEquals(ending, lines()[0]);
        through();
        until("scene", 15);
        key(FIRE);
        until("scene", 5);
    }
}
