/*
 * Boots the packaged game through GameRunner, drives it with key presses, and checks the scenes a
 * player sees before a run. Results are read from private fields by reflection, from soft-key
 * labels, from pixel strips of the last finished frame, and from bytes saved in scratchpad 1. Each
 * test boots its own game on the fresh scratchpad that Case prepares. A test that reboots keeps
 * the same folder, so saved settings and progress carry over to the next start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRunner.*;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

import gmode.framework.GmApplication;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/** What a player meets before a run: title, promo page, main menu, course select, error screen. */
public class FrontScenesTest extends Case {
    private Object appScene() throws Exception {
        // This is the application's current scene: the GameScreen while the scene stack runs, or a
        // promo page or error screen shown in its place.
        return get(game.app, GmApplication.class, "scene");
    }

    private int frameCount() throws Exception {
        // Frames counted by the game screen, used here to measure how quickly the intro is
        // skipped.
        return getInt(game.screen(), GameScreen.class, "frameCount");
    }

    /** Waits until the promo page (a new one unless old is null) is in the given state. */
    private ConnectScreen promo(final Object old, final int state) throws Exception {
        // Passing the previous page as old makes a page that is still in the wanted state fail the
        // check, so only a newly built page satisfies it.
        game.waitUntil(() -> {
            Object s = appScene();
            return s instanceof ConnectScreen && (old == null || s != old) && state(s) == state;
        }, 5000);
        return (ConnectScreen) appScene();
    }

    /** The sound effect last given to the effect channel, as its index in the sound set, or -1. */
    private int lastEffect() throws Exception {
        SoundSet set = (SoundSet) get(game.screen().getScheduler(), SoundScheduler.class, "sequence");
        // Sound indices 9 to 22 are compared by identity with the sound held by the effect
        // presenter, port 1. The first match wins, and -1 means none matched.
        for (int i = 9; i <= 22; i++) {
            if (set.getSound(i).getMediaSound() == presenter(1).getSound()) return i;
        }
        return -1;
    }

    /** A copy of part of the last finished frame. */
    private int[] pixels(int x, int y, int w, int h) {
        BufferedImage img = game.app.getScreen().getScreenImage();
        synchronized (img) {
            // With scansize w the result has w*h pixels row by row; for example, the 160x30 help
            // strip gives 4800 ints.
            return img.getRGB(x, y, w, h, null, 0, w);
        }
    }

    @Test
    public void titleSkipsTheIntroOnAKeyAndSoft1AsksBeforeQuitting() throws Exception {
        game = boot(null);
        game.waitFor(PlayScene.class);
        final PlayScene title = (PlayScene) game.top();
        // State 5 or higher means the intro has begun, and the next assert checks that the key
        // arrives while it is still running.
        game.waitUntil(() -> state(title) >= 5, 5000);
        assertTrue("the intro runs", state(title) < 8);
        int start = frameCount();
        game.press(SELECT);
        game.waitUntil(() -> state(title) >= 8, 5000);
        // From the key press to state 8 must take fewer than 25 frames.
        assertTrue("a key skips the intro", frameCount() - start < 25); // about 40 frames without
        game.app.setFrameInterval(10);
        game.waitUntil(() -> state(title) == 11, 5000);
        // The prompt's soft labels: soft1 quit, soft2 the promo page.
        TextData labels = game.data().getLabels();
        assertEquals(labels.getLine(1), Display.getCurrent().getSoftLabel(0));
        assertEquals(labels.getLine(2), Display.getCurrent().getSoftLabel(1));

        final DialogBox box = game.screen().getMessageBox();
        // asked is the quit question, with state 15 and box phase 0. prompt is the return to state
        // 11, with box phase 1.
        Check asked = () -> state(title) == 15 && box.getPhase() == 0;
        Check prompt = () -> state(title) == 11 && box.getPhase() == 1;
        game.press(SOFT1);
        game.waitUntil(asked, 5000);
        assertEquals("it opens on No", 1, box.getChoice());
        game.key(SELECT);
        game.waitUntil(prompt, 5000);
        assertFalse(IApplication.isTerminated());

        game.press(SOFT1);
        game.waitUntil(asked, 5000);
        // LEFT moves the choice from No (1) to Yes (0), and SELECT on Yes ends the application.
        game.key(LEFT);
        assertEquals(0, box.getChoice());
        game.press(SELECT);
        game.waitUntil(() -> IApplication.isTerminated(), 5000);
        assertNull(game.error());
    }

    @Test
    public void aFirstRunInWideModeAsksForTheLayoutOnceAndSavesTheAnswer() throws Exception {
        game = boot(WIDE);
        game.waitFor(PlayScene.class);
        game.app.setFrameInterval(10);
        final DialogBox box = game.screen().getMessageBox();
        // On a first run in wide mode, state 4 with an open box is the layout question. Its answer
        // becomes the vibrate setting checked below.
        game.waitUntil(() -> state(game.top()) == 4 && box.getPhase() == 0, 5000);
        game.key(LEFT); // from No to Yes
        game.key(SELECT);
        assertTrue(game.data().isVibrateOn());
        assertEquals("saved in the settings record", 1, saved(1, 8, 1)[0]);
        // The game is stopped before the second boot, which reads the same scratchpad folder.
        game.stop();

        game = boot(WIDE);
        game.waitFor(PlayScene.class);
        game.ticks(5);
        assertTrue("the next start keeps the answer", game.data().isVibrateOn());
        assertEquals("and does not ask again", 1, game.screen().getMessageBox().getPhase());
        // The title is already past the question's state 4.
        assertTrue(state(game.top()) >= 5);
        assertNull(game.error());
    }

    @Test
    public void promoPageGoesBackOpensTheLinkAndShowsAFailedConnection() throws Exception {
        game = boot(null);
        game.toPrompt();
        final GameScreen screen = game.screen();
        final BaseScene title = game.top();
        // back holds once the GameScreen is again the application's scene, after the promo page
        // closes.
        Check back = () -> appScene() == screen;
        game.press(SOFT2);
        ConnectScreen promo = promo(null, 2);
        assertEquals("\u623B\u308B", Display.getCurrent().getSoftLabel(0));
        game.press(SOFT1);
        game.waitUntil(back, 5000);
        game.ticks(2);
        // Returning from the promo page leaves the title at the prompt, state 11.
        assertEquals("soft1: back to the title", 11, state(title));
        assertEquals(game.data().getLabels().getLine(2), Display.getCurrent().getSoftLabel(1));
        game.press(SOFT1); // the quit question, then No: still the title
        game.waitUntil(() -> state(title) == 15 && screen.getMessageBox().getPhase() == 0, 5000);
        // The quit question opens on No, so SELECT closes it without quitting.
        game.press(SELECT);
        game.waitUntil(() -> screen.getMessageBox().getPhase() == 1, 5000);
        game.ticks(3);
        assertSame(screen, appScene());
        assertEquals(11, state(title));

        game.press(SOFT2);
        // Passing the old page waits for a new page object.
        promo = promo(promo, 2);
        game.press(SOFT2);
        game.waitUntil(() -> IApplication.getLaunchType() == IApplication.LAUNCH_BROWSER, 5000);
        assertEquals("soft2: the browser opens AppParam 7", "http://localhost:8080/", IApplication.getLaunchArgs()[0]);
        // The launch does not end the game: a promo page in state 2 comes back.
        promo(null, 2);

        // AppParam 7 empty: the platform refuses the launch.
        game.press(SOFT1);
        game.waitUntil(back, 5000);
        ((String[]) get(game.app, GmApplication.class, "args"))[7] = "";
        game.ticks(2);
        game.press(SOFT2);
        promo = promo(promo, 2);
        game.press(SOFT2);
        // State 6 is the connection-error page, and its soft2 label is checked next.
        promo(null, 6); // the connection-error page
        assertEquals("\uFF2F\uFF2B", Display.getCurrent().getSoftLabel(1));
        game.press(SOFT1);
        promo(null, 2); // back to the offer
        assertNull(game.error());
    }

    @Test
    public void menuKeysMoveOverTheEntriesWithTheirHelpAndSelectOpensEach() throws Exception {
        game = boot(null);
        game.toMenu();
        final MenuScene menu = (MenuScene) game.top();
        CyclicIndex entry = (CyclicIndex) get(menu, MenuScene.class, "selection");
        // Index 4 is the tutorial entry.
        assertEquals("a first run starts on the tutorial", 4, entry.getIndex());
        // The first help strip is captured only after the menu's timer reaches 0 and two more
        // frames have run.
        game.waitUntil(() -> getInt(menu, MenuScene.class, "timer") == 0, 5000);
        game.ticks(2);
        int[][] help = new int[5][];
        help[4] = pixels(10, 200, 160, 30);
        int[] keys = { DOWN, RIGHT, LEFT, DOWN, DOWN, RIGHT, UP, RIGHT };
        // Traced from 4: DOWN wraps to 0, RIGHT 3, LEFT 0, DOWN 1, DOWN 2, RIGHT stays 2, UP 1,
        // RIGHT 4.
        int[] after = { 0, 3, 0, 1, 2, 2, 1, 4 };
        for (int i = 0; i < keys.length; i++) {
            game.key(keys[i]);
            assertEquals("key " + i, after[i], entry.getIndex());
            // A later snapshot replaces an earlier one for the same index; the trace reaches all
            // five indices.
            help[after[i]] = pixels(10, 200, 160, 30);
        }
        // Only entries 1 and 2 may share a strip, because both show the locked message; each other
        // pair must differ.
        assertTrue("modes 1 and 2 are locked: one message", Arrays.equals(help[1], help[2]));
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                if (i != 1 || j != 2) assertFalse("help " + i + " vs " + j, Arrays.equals(help[i], help[j]));
            }
        }

        // These two keys are expected to bring the cursor to mode 0, which the stage check
        // confirms.
        game.key(LEFT);
        game.key(UP);
        game.press(SELECT); // mode 0
        game.waitFor(SummaryScreen.class);
        assertEquals(0, game.data().getStage());
        game.press(SOFT1);
        game.waitFor(MenuScene.class);
        game.key(RIGHT);
        game.press(SELECT); // Options
        game.waitFor(OptionScene.class);
        game.press(SOFT1);
        game.waitFor(MenuScene.class);
        // Options opens over the menu, so soft1 returns to the same menu object.
        assertSame("the menu stays below", menu, game.top());
        game.key(DOWN);
        game.press(SELECT); // Tutorial
        game.waitFor(GameStage.class);
        assertEquals(3, game.data().getStage());
        assertNull(game.error());
    }

    @Test
    public void lockedModesRefuseAndTheCreditsOpenOnlyOnceEveryCourseIsDone() throws Exception {
        game = boot(null);
        game.toMenu();
        BaseScene menu = game.top();
        CyclicIndex entry = (CyclicIndex) get(menu, MenuScene.class, "selection");
        // From the first-run index 4, the two DOWN presses reach 0 and then 1.
        game.key(DOWN);
        game.key(DOWN);
        assertEquals(1, entry.getIndex());
        game.key(SELECT);
        game.ticks(2);
        assertSame("mode 1 is locked", menu, game.top());
        // Sound effect index 10 is the buzzer, as lastEffect finds it.
        assertEquals("the buzzer", 10, lastEffect());
        game.key(SOFT2);
        game.ticks(2);
        // Without every course done, soft2 leaves the menu in state 1.
        assertEquals("no credits yet", 1, state(menu));
        game.press(SOFT1);
        game.waitFor(PlayScene.class);

        // Every course done, the bonus course too; saved, and the next start loads it.
        game.clearEveryCourse();
        game.data().setBonusUnlocked(true);
        // The progress is saved before the stop, so the reboot below loads it from the same
        // scratchpad.
        game.data().saveProgress();
        game.stop();
        game = boot(null);
        game.waitFor(PlayScene.class);
        assertTrue("progress is loaded: the title adds the bonus friends",
                ((Boolean) get(game.top(), PlayScene.class, "useExtraSprites")).booleanValue());
        game.toMenu();
        assertEquals(game.data().getLabels().getLine(8), Display.getCurrent().getSoftLabel(1));
        entry = (CyclicIndex) get(game.top(), MenuScene.class, "selection");
        assertEquals("a later start begins on mode 0", 0, entry.getIndex());
        game.key(DOWN);
        game.press(SELECT);
        game.waitFor(SummaryScreen.class);
        assertEquals("mode 1 opens", 1, game.data().getStage());
        game.press(SOFT1);
        game.waitFor(MenuScene.class);
        game.press(SOFT2);
        game.waitFor(CreditsScene.class);
        assertNull(game.error());
    }

    @Test
    public void courseSelectListsTheOpenCoursesWithRecordsAndStartsTheChosenOne() throws Exception {
        game = boot(null);
        game.toPrompt();
        GameData data = game.data();
        // Courses 0 and 1 of mode 0 are cleared, and course 1 gets a record.
        data.setFlag(0, 0);
        data.setFlag(0, 1);
        data.setRect(0, 1, 30000, 2000, 1500, 3);
        game.press(SELECT);
        game.waitFor(MenuScene.class);
        game.key(DOWN);
        game.press(SELECT);
        game.waitFor(SummaryScreen.class);
        CyclicIndex course = (CyclicIndex) get(game.top(), SummaryScreen.class, "selector");
        assertEquals(0, course.getIndex());
        game.ticks(4);
        int[][] shown = new int[3][];
        shown[0] = pixels(0, 30, 240, 85);
        game.key(UP);
        // UP from 0 wraps to 2: two cleared courses leave three open.
        assertEquals("two cleared: three courses open", 2, course.getIndex());
        game.ticks(4);
        shown[2] = pixels(0, 30, 240, 85);
        game.key(DOWN);
        game.key(DOWN);
        assertEquals(1, course.getIndex());
        game.ticks(4);
        shown[1] = pixels(0, 30, 240, 85);
        // Courses 0 and 2 have no record, so their panels must be identical.
        assertTrue("no record: same panel", Arrays.equals(shown[0], shown[2]));
        assertFalse("course 2 shows its record", Arrays.equals(shown[0], shown[1]));

        game.press(SOFT1);
        game.waitFor(MenuScene.class);
        // Leaving with soft1 does not change the slot; only starting a course stores it.
        assertEquals("backing out keeps the slot", 0, data.getSlot(0));
        game.press(SELECT);
        game.waitFor(SummaryScreen.class);
        game.key(DOWN);
        game.press(SELECT);
        game.waitFor(GameStageScreen.class);
        // getTimer returns 1 for the second course.
        assertEquals("the run is on course 2", 1, data.getTimer());
        assertEquals(1, data.getSlot(0));
        // Byte 9 of scratchpad 1 remembers the chosen course.
        assertEquals("remembered in the settings record", 1, saved(1, 9, 1)[0]);
        assertNull(game.error());
    }

    @Test
    public void aFailedArchiveOpenShowsTheErrorScreenAndSoft1EndsTheApplication() throws Exception {
        // AppParam 6 = 0: AppMain copies no data section, so the archive in scratchpad 0 does not open.
        game = boot(new String[] { null, null, null, null, null, null, "0" });
        game.waitUntil(() -> appScene() instanceof TextScreen, 5000);
        game.frames(2);
        assertEquals("\u7D42\u4E86", Display.getCurrent().getSoftLabel(0));
        int white = 0;
        int[] text = pixels(0, 100, 240, 40);
        for (int i = 0; i < text.length; i++) {
            // Only fully white pixels are counted, with alpha masked off; more than 50 of the 9600
            // must match.
            if ((text[i] & 0xFFFFFF) == 0xFFFFFF) white++;
        }
        assertTrue("the two lines are drawn", white > 50);
        game.press(SOFT1);
        game.waitUntil(() -> IApplication.isTerminated(), 5000);
    }
}
