/*
 * Drives the tutorial GameStage from the menu and checks its help text. One test follows the whole
 * demo and presses a key for each new line; the other leaves through SOFT1. A line counts as shown
 * only while the stage's state is 9 and lineIndex points inside the messages vector. The test
 * reads these private fields by reflection and locks the vector against the frame thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRunner.*;

import java.util.Vector;

import org.junit.Test;

/** The tutorial (GameStage): the demo run /99.scr.bin rides map 99 and stops for the help lines of text h. */
public class TutorialTest extends Case {
    /** Title, menu, Tutorial entry; returns the loaded scene, at a quick frame rate. */
    private GameStage startTutorial() throws Exception {
        game = toTitle();
        game.toMenu();
        game.moveTo((CyclicIndex) get(game.top(), MenuScene.class, "selection"), DOWN, 4); // Tutorial
        game.press(SELECT);
        return (GameStage) game.loaded(GameStage.class, 2);
    }

    @Test
    public void theDemoRidesToTheEndShowingEveryHelpLineAndReturnsToTheMenu() throws Exception {
        GameStage tutorial = startTutorial();
        Kart rider = (Kart) get(tutorial, GameStage.class, "player");
        TextData help = (TextData) get(tutorial, GameStage.class, "textData");
        Vector expected = new Vector();
        for (int i = 0; i < help.getLineCount(); i++) expected.addElement(help.getLine(i));
        int groups = ItemGroupTable.GROUP_DATA.length;
        int[] openedAt = new int[groups]; // demo frame at which each group's first line showed
        boolean lastGroupAfterTheEnd = false;
        Vector shown = new Vector();
        String last = null;
        // The one-minute wall-clock cap ends the loop on a stalled demo, so the assertions fail
        // instead of the test hanging.
        long end = System.currentTimeMillis() + 60000;
        while (game.top() == tutorial && System.currentTimeMillis() < end) {
            String line = null;
            if (state(tutorial) == 9) {
                Vector lines = (Vector) get(tutorial, GameStage.class, "messages");
                synchronized (lines) { // the frame thread empties it after a group's last line
                    int i = getInt(tutorial, GameStage.class, "lineIndex");
                    if (i < lines.size()) line = (String) lines.elementAt(i);
                }
            }
            // This is a reference comparison, so the same String object means the line is still on
            // screen and already recorded; only a frame passes before looking again.
            if (line == null || line == last) {
                game.frames(1);
                continue;
            }
            shown.addElement(line);
            last = line;
            // stageIndex is read after the line is taken, so it names the group that the line
            // belongs to.
            int group = getInt(tutorial, GameStage.class, "stageIndex");
            // lineIndex 0 marks a group's first line, so the playback log position at that moment
            // is the frame at which the group opened.
            if (getInt(tutorial, GameStage.class, "lineIndex") == 0) {
                openedAt[group] = game.data().getPlayback().getLogPos();
                // The final group is not matched against a table frame; it should open only once
                // the rider is past the end.
                if (group == groups - 1) lastGroupAfterTheEnd = rider.isPastEnd();
            }
            game.press(DOWN); // any key shows the next line
        }
        game.waitFor(MenuScene.class);
        assertNull(game.error());
        assertEquals(expected, shown);
        // The loop stops one short because the last group is covered by the past-end check instead
        // of by GROUP_DATA.
        for (int i = 0; i < groups - 1; i++) {
            assertEquals("group " + i + " opens at its point of the demo", ItemGroupTable.GROUP_DATA[i][0], openedAt[i]);
        }
        assertTrue("the final group follows the end of the course", lastGroupAfterTheEnd);
    }

    @Test
    public void soft1LeavesForTheMenuWhileALineIsShown() throws Exception {
        final GameStage tutorial = startTutorial();
        // State 9 is the state the loop above treats as showing a help line, so SOFT1 arrives
        // mid-text.
        game.waitUntil(() -> state(tutorial) == 9, 20000);
        game.press(SOFT1);
        game.waitFor(MenuScene.class);
        assertNull(game.error());
    }
}
