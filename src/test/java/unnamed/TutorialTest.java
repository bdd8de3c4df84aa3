package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The tutorial (GameStage): the demo run /99.scr.bin rides map 99 and stops for the help lines of text h. */
public class TutorialTest {
    private GameRunner game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    private static int state(BaseScene scene) throws Exception {
        return ((Integer) GameRunner.get(scene, BaseScene.class, "currentState")).intValue();
    }

    private static int field(BaseScene scene, String name) throws Exception {
        return ((Integer) GameRunner.get(scene, GameStage.class, name)).intValue();
    }

    /** A new phone process (the sound singleton is made anew), title, menu, Tutorial entry; returns the loaded scene. */
    private GameStage startTutorial() throws Exception {
        GameRunner.freshScratchpad();
        Constructor c = SoundPlayer.class.getDeclaredConstructor();
        c.setAccessible(true);
        GameRunner.set(null, SoundPlayer.class, "instance", c.newInstance());
        game = GameRunner.toTitle();
        final BaseScene title = game.top();
        game.press(GameRunner.SELECT); // skips the intro
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(title) == 11; }
        }, 10000);
        game.press(GameRunner.SELECT);
        game.waitFor(MenuScene.class);
        final CyclicIndex entry = (CyclicIndex) GameRunner.get(game.top(), MenuScene.class, "selection");
        for (int i = 0; i < 5 && entry.getIndex() != 4; i++) {
            final int before = entry.getIndex();
            game.press(GameRunner.DOWN);
            game.waitUntil(new GameRunner.Check() {
                public boolean ok() { return entry.getIndex() != before; }
            }, 5000);
        }
        assertEquals(4, entry.getIndex()); // Tutorial
        game.press(GameRunner.SELECT);
        game.waitFor(GameStage.class);
        final GameStage tutorial = (GameStage) game.top();
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(tutorial) >= 2; }
        }, 20000);
        game.app.setFrameInterval(2);
        return tutorial;
    }

    @Test
    public void theDemoRidesToTheEndShowingEveryHelpLineAndReturnsToTheMenu() throws Exception {
        GameStage tutorial = startTutorial();
        Kart rider = (Kart) GameRunner.get(tutorial, GameStage.class, "player");
        TextData help = (TextData) GameRunner.get(tutorial, GameStage.class, "textData");
        Vector expected = new Vector();
        for (int i = 0; i < help.getLineCount(); i++) expected.addElement(help.getLine(i));
        int groups = ItemGroupTable.GROUP_DATA.length;
        int[] openedAt = new int[groups]; // demo frame at which each group's first line showed
        boolean lastGroupAfterTheEnd = false;
        Vector shown = new Vector();
        String last = null;
        long end = System.currentTimeMillis() + 60000;
        while (game.top() == tutorial && System.currentTimeMillis() < end) {
            String line = null;
            if (state(tutorial) == 9) {
                Vector lines = (Vector) GameRunner.get(tutorial, GameStage.class, "messages");
                synchronized (lines) { // the frame thread empties it after a group's last line
                    int i = field(tutorial, "lineIndex");
                    if (i < lines.size()) line = (String) lines.elementAt(i);
                }
            }
            if (line == null || line == last) {
                game.frames(1);
                continue;
            }
            shown.addElement(line);
            last = line;
            int group = field(tutorial, "stageIndex");
            if (field(tutorial, "lineIndex") == 0) {
                openedAt[group] = game.data().getEffectSet().getLogPos();
                if (group == groups - 1) lastGroupAfterTheEnd = rider.isPastEnd();
            }
            game.press(GameRunner.DOWN); // any key shows the next line
        }
        game.waitFor(MenuScene.class);
        assertNull(game.error());
        assertEquals(expected, shown);
        for (int i = 0; i < groups - 1; i++) {
            assertEquals("group " + i + " opens at its point of the demo", ItemGroupTable.GROUP_DATA[i][0], openedAt[i]);
        }
        assertTrue("the final group follows the end of the course", lastGroupAfterTheEnd);
    }

    @Test
    public void soft1LeavesForTheMenuWhileALineIsShown() throws Exception {
        final GameStage tutorial = startTutorial();
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(tutorial) == 9; }
        }, 20000);
        game.press(GameRunner.SOFT1);
        game.waitFor(MenuScene.class);
        assertNull(game.error());
    }
}
