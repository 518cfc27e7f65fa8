/*
 * Starts the game and checks its opening path: logos lead to the music question (scene 3),
 * soft-left answers it, and loading ends on the seven-row title menu (scene 5) with music on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosThenMusicQuestionThenTitleMenu() throws Exception {
        GameStart.start();
        assertTrue("the logos lead to the music question", GameStart.waitFor("scene", 3, 15000));
        GameStart.press(GameStart.SOFT_LEFT);
        assertTrue("loading leads to the title menu", GameStart.waitFor("scene", 5, 15000));
        assertEquals(7, GameStart.getInt("menuRowCount"));
        assertEquals(Boolean.TRUE, GameStart.get("musicEnabled"));
    }
}
