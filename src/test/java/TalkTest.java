/*
 * Calls loadTalkLines by reflection on the canvas that GameStart starts, passing the int array
 * that readTalkIndex gives for a text number. It checks that eight texts split into the expected
 * number of non-empty lines, and that a chosen word in each of three credit crawls keeps its
 * trailing space.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The dialogue text as the game reads it: talkData gives each text's place in talk. */
public class TalkTest {

    @Test
    public void eachTextHasTheLinesItsCallerExpects() throws Exception {
        BeachCanvas canvas = GameStart.start();
        Method load = BeachCanvas.class.getDeclaredMethod("loadTalkLines", int[].class);
        // Without this, invoke throws IllegalAccessException whenever loadTalkLines is not public.
        load.setAccessible(true);
        // text: lines (a one-line text, day-0 intros, branches, the two longest, the last)
        int[][] counts = {{43, 1}, {1, 4}, {63, 5}, {56, 4}, {191, 9}, {192, 30}, {193, 37}, {197, 14}};
        for (int i = 0; i < counts.length; i++) {
            String[] lines = (String[]) load.invoke(canvas, canvas.readTalkIndex(counts[i][0]));
            assertEquals("text " + counts[i][0], counts[i][1], lines.length);
            for (int j = 0; j < lines.length; j++) {
                assertTrue("text " + counts[i][0] + " line " + j, lines[j].length() > 0);
            }
        }
        // the credit crawls are split into words at spaces, and each word needs its space
        int[][] crawls = {{61, 4}, {130, 10}, {197, 10}};
        for (int i = 0; i < crawls.length; i++) {
            String[] lines = (String[]) load.invoke(canvas, canvas.readTalkIndex(crawls[i][0]));
            // For text 61, word 4 must end in a space. An index past the word count throws rather
            // than failing the assert.
            assertTrue("crawl " + crawls[i][0], lines[crawls[i][1]].endsWith(" "));
        }
    }
}
