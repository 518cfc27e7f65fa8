import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title menu jobs (shared/jobs.md 1-6). One emulator for the class; exit ends it, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    /** Title with the opening animation skipped and the cursor moved to the row. */
    private static void titleRow(int row) throws Exception {
        // Only the first test to run goes to the title itself; later calls reuse the title that
        // the previous test left behind.
        if (GameStart.canvas == null) {
            GameStart.toTitle(true);
        }
        assertEquals(5, GameStart.getInt("scene"));
        // Below frame 43 the opening still plays, and one fire skips it, landing on frame 44 as t1
        // shows.
        if (GameStart.getInt("animFrame") < 43) {
            GameStart.press(GameStart.FIRE);
        }
        assertTrue(GameStart.getInt("animFrame") >= 44);
        // A frame passes before each down press so the last move can play out. Twenty tries cover
        // the seven rows, and if the row is never reached the assert below fails.
        for (int i = 0; i < 20 && GameStart.getInt("selectedRow") != row; i++) {
            GameStart.frames(1);
            GameStart.press(GameStart.DOWN);
        }
        assertEquals(row, GameStart.getInt("selectedRow"));
        GameStart.frames(1);
    }

    @Test
    public void t1StartSkipsTheOpeningAndMovesTheRow() throws Exception {
        // This test needs the opening still running, so it goes to the title directly rather than
        // through titleRow, which would skip it.
        GameStart.toTitle(true);
        assertEquals(7, GameStart.getInt("menuRowCount"));
        assertTrue(GameStart.getInt("animFrame") < 43);
        GameStart.press(GameStart.DOWN);
        assertEquals("a key during the opening only skips it", 0, GameStart.getInt("selectedRow"));
        assertEquals(44, GameStart.getInt("animFrame"));
        GameStart.press(GameStart.UP);
        assertEquals("up from row 0 wraps to exit", 6, GameStart.getInt("selectedRow"));
        assertEquals("the move plays its animation", 47, GameStart.getInt("animFrame"));
        assertEquals(0, GameStart.getInt("cursorRow2"));
        // Six frames let the move finish, then down from row 6 wraps back to row 0.
        GameStart.frames(6);
        GameStart.press(GameStart.DOWN);
        assertEquals(0, GameStart.getInt("selectedRow"));
    }

    @Test
    public void t2HelpPagesTurnAndReturnToTheTitle() throws Exception {
        titleRow(4);
        GameStart.press(GameStart.FIRE);
        assertTrue(GameStart.waitFor("scene", 6, 5000));
        int pages = GameStart.getInt("menuRowCount");
        assertTrue(pages > 1);
        // In the help scene menuRowCount holds the page count, with one dialogLines entry per
        // page.
        assertEquals(pages, ((String[][]) GameStart.get("dialogLines")).length);
        assertEquals(0, GameStart.getInt("selectedRow"));
        GameStart.press(GameStart.DOWN);
        assertEquals(1, GameStart.getInt("selectedRow"));
        // From page 1, two ups go to page 0 and then wrap: with three pages the row runs 1, 0, 2.
        GameStart.press(GameStart.UP, 2);
        assertEquals("up from page 1 wraps to the last", pages - 1, GameStart.getInt("selectedRow"));
        GameStart.frames(2);
        GameStart.press(GameStart.SOFT_RIGHT);
        assertEquals(5, GameStart.getInt("scene"));
        assertEquals(7, GameStart.getInt("menuRowCount"));
        assertNull(GameStart.get("dialogLines"));
    }

    @Test
    public void t3AboutShowsTheContactPageAndReturns() throws Exception {
        titleRow(5);
        GameStart.press(GameStart.FIRE);
        assertTrue(GameStart.waitFor("scene", 7, 5000));
        assertNotNull(GameStart.get("contactInfo"));
        GameStart.frames(2);
        GameStart.press(GameStart.SOFT_RIGHT);
        assertEquals(5, GameStart.getInt("scene"));
        assertEquals(7, GameStart.getInt("menuRowCount"));
        assertNull(GameStart.get("contactInfo"));
    }

    @Test
    public void t4MusicRowStopsAndStartsTheTitleTrack() throws Exception {
        titleRow(3);
        // The reference is kept so its state can still be read after the game clears the field.
        Player player = (Player) GameStart.get("player");
        assertNotNull("music answered on: the title track plays", player);
        assertEquals(Player.STARTED, player.getState());
        GameStart.press(GameStart.FIRE);
        assertEquals(Boolean.FALSE, GameStart.get("musicEnabled"));
        assertNull(GameStart.get("player"));
        // Switching music off closes the player rather than only stopping it, so switching on
        // again must create a new one.
        assertEquals(Player.CLOSED, player.getState());
        GameStart.frames(1);
        GameStart.press(GameStart.FIRE);
        assertEquals(Boolean.TRUE, GameStart.get("musicEnabled"));
        assertEquals(Player.STARTED, ((Player) GameStart.get("player")).getState());
    }

    @Test
    public void t5HidingPausesAndAKeyResumesSceneAndMusic() throws Exception {
        titleRow(2);
        Display display = Display.getDisplay(GameStart.midlet);
        // the emulator calls hideNotify when another screen takes the display
        display.setCurrent(new Form("call"));
        assertTrue(GameStart.waitFor("scene", 17, 5000));
        // Polls up to 50 times at 20 ms, about one second, for the music to stop.
        for (int i = 0; i < 50 && GameStart.get("player") != null; i++) {
            Thread.sleep(20); // hideNotify stops the music after the scene change, on the emulator's thread
        }
        assertNull("the music stops", GameStart.get("player"));
        display.setCurrent(GameStart.canvas);
        GameStart.frames(2);
        GameStart.press(GameStart.DOWN);
        assertEquals("only fire or F1 resumes", 17, GameStart.getInt("scene"));
        GameStart.press(GameStart.FIRE);
        assertEquals(5, GameStart.getInt("scene"));
        // Resuming keeps the row that was selected before the pause.
        assertEquals(2, GameStart.getInt("selectedRow"));
        assertEquals(Player.STARTED, ((Player) GameStart.get("player")).getState());
    }

    @Test
    public void t6ExitEndsTheMidlet() throws Exception {
        titleRow(6);
        // Exit removes the MIDlet from the emulator, so no test can run after this one.
        assertNotNull(MIDletBridge.getMIDletContext(GameStart.midlet));
        GameStart.press(GameStart.FIRE);
        assertNull("the emulator dropped the MIDlet", MIDletBridge.getMIDletContext(GameStart.midlet));
        assertFalse(MIDletBridge.getCurrentMIDlet() == GameStart.midlet);
    }
}
