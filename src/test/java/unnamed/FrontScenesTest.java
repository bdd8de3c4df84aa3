package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

import gmode.framework.GmApplication;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.microedition.io.Connector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** What a player meets before a run: title, promo page, main menu, course select, error screen. */
public class FrontScenesTest {
    static final String[] WIDE = { null, null, null, null, null, null, null, null, null, "1", "320" };

    private GameRunner game;

    @Before
    public void firstRun() throws Exception {
        GameRunner.freshScratchpad();
        newProcess();
    }

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    /** A new phone process: the sound singleton released by the last run's exit is made anew. */
    static void newProcess() throws Exception {
        Constructor c = SoundPlayer.class.getDeclaredConstructor();
        c.setAccessible(true);
        GameRunner.set(null, SoundPlayer.class, "instance", c.newInstance());
    }

    static int state(Object scene) throws Exception {
        if (scene instanceof ConnectScreen) return ((Integer) GameRunner.get(scene, ConnectScreen.class, "state")).intValue();
        return ((Integer) GameRunner.get(scene, BaseScene.class, "currentState")).intValue();
    }

    static Object appScene(GameRunner game) throws Exception {
        return GameRunner.get(game.app, GmApplication.class, "scene");
    }

    static int frameCount(GameRunner game) throws Exception {
        return ((Integer) GameRunner.get(game.screen(), GameScreen.class, "frameCount")).intValue();
    }

    /** Waits until the game screen has run n more frames. */
    static void ticks(final GameRunner game, int n) throws Exception {
        final int end = frameCount(game) + n;
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return frameCount(game) >= end; }
        }, 5000);
    }

    /** Presses a key and lets the game screen take it. */
    static void key(GameRunner game, int key) throws Exception {
        game.press(key);
        ticks(game, 2);
    }

    /** Waits until the promo page (a new one unless old is null) is in the given state. */
    static ConnectScreen promo(final GameRunner game, final Object old, final int state) throws Exception {
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception {
                Object s = appScene(game);
                return s instanceof ConnectScreen && (old == null || s != old) && state(s) == state;
            }
        }, 5000);
        return (ConnectScreen) appScene(game);
    }

    /** The sound effect last given to the effect channel, as its index in the sound set, or -1. */
    static int lastEffect(GameRunner game) throws Exception {
        SoundSet set = (SoundSet) GameRunner.get(game.screen().getScheduler(), SoundScheduler.class, "sequence");
        AudioPresenter[] ports = (AudioPresenter[]) GameRunner.get(SoundPlayer.getInstance(), SoundPlayer.class, "presenters");
        for (int i = 9; i <= 22; i++) {
            if (set.getSound(i).getMediaSound() == ports[1].getSound()) return i;
        }
        return -1;
    }

    /** A copy of part of the last finished frame. */
    static int[] pixels(GameRunner game, int x, int y, int w, int h) {
        BufferedImage img = game.app.getScreen().getScreenImage();
        synchronized (img) {
            return img.getRGB(x, y, w, h, null, 0, w);
        }
    }

    /** Title with the prompt up (state 11), the intro skipped by a key; frames are then quicker. */
    static void toPrompt(final GameRunner game) throws Exception {
        game.waitFor(PlayScene.class);
        game.app.setFrameInterval(10);
        final BaseScene title = game.top();
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(title) >= 5; }
        }, 5000);
        game.press(GameRunner.SELECT);
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(title) == 11; }
        }, 5000);
    }

    static void toMenu(GameRunner game) throws Exception {
        toPrompt(game);
        game.press(GameRunner.SELECT);
        game.waitFor(MenuScene.class);
    }

    @Test
    public void titleSkipsTheIntroOnAKeyAndSoft1AsksBeforeQuitting() throws Exception {
        game = GameRunner.boot(null);
        game.waitFor(PlayScene.class);
        final PlayScene title = (PlayScene) game.top();
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(title) >= 5; }
        }, 5000);
        assertTrue("the intro runs", state(title) < 8);
        int start = frameCount(game);
        game.press(GameRunner.SELECT);
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(title) >= 8; }
        }, 5000);
        assertTrue("a key skips the intro", frameCount(game) - start < 25); // about 40 frames without
        game.app.setFrameInterval(10);
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(title) == 11; }
        }, 5000);
        // The prompt's soft labels: soft1 quit, soft2 the promo page.
        TextData labels = game.data().getTiles();
        assertEquals(labels.getLine(1), Display.getCurrent().getSoftLabel(0));
        assertEquals(labels.getLine(2), Display.getCurrent().getSoftLabel(1));

        final MessageBox2 box = game.screen().getScoreboard();
        GameRunner.Check asked = new GameRunner.Check() {
            public boolean ok() throws Exception { return state(title) == 15 && box.getPhase() == 0; }
        };
        GameRunner.Check prompt = new GameRunner.Check() {
            public boolean ok() throws Exception { return state(title) == 11 && box.getPhase() == 1; }
        };
        game.press(GameRunner.SOFT1);
        game.waitUntil(asked, 5000);
        assertEquals("it opens on No", 1, box.getChoice());
        key(game, GameRunner.SELECT);
        game.waitUntil(prompt, 5000);
        assertFalse(IApplication.isTerminated());

        game.press(GameRunner.SOFT1);
        game.waitUntil(asked, 5000);
        key(game, GameRunner.LEFT);
        assertEquals(0, box.getChoice());
        game.press(GameRunner.SELECT);
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() { return IApplication.isTerminated(); }
        }, 5000);
        assertNull(game.error());
    }

    @Test
    public void aFirstRunInWideModeAsksForTheLayoutOnceAndSavesTheAnswer() throws Exception {
        game = GameRunner.boot(WIDE);
        game.waitFor(PlayScene.class);
        game.app.setFrameInterval(10);
        final MessageBox2 box = game.screen().getScoreboard();
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(game.top()) == 4 && box.getPhase() == 0; }
        }, 5000);
        key(game, GameRunner.LEFT); // from No to Yes
        key(game, GameRunner.SELECT);
        assertTrue(game.data().isVibrateOn());
        DataInputStream in = Connector.openDataInputStream(ScratchpadConnection.scratchpadUrl(1, 8, 1));
        assertEquals("saved in the settings record", 1, in.read());
        in.close();
        game.stop();

        newProcess();
        game = GameRunner.boot(WIDE);
        game.waitFor(PlayScene.class);
        ticks(game, 5);
        assertTrue("the next start keeps the answer", game.data().isVibrateOn());
        assertEquals("and does not ask again", 1, game.screen().getScoreboard().getPhase());
        assertTrue(state(game.top()) >= 5);
        assertNull(game.error());
    }

    @Test
    public void promoPageGoesBackOpensTheLinkAndShowsAFailedConnection() throws Exception {
        game = GameRunner.boot(null);
        toPrompt(game);
        final GameScreen screen = game.screen();
        final BaseScene title = game.top();
        GameRunner.Check back = new GameRunner.Check() {
            public boolean ok() throws Exception { return appScene(game) == screen; }
        };
        game.press(GameRunner.SOFT2);
        ConnectScreen promo = promo(game, null, 2);
        assertEquals("\u623B\u308B", Display.getCurrent().getSoftLabel(0));
        game.press(GameRunner.SOFT1);
        game.waitUntil(back, 5000);
        ticks(game, 2);
        assertEquals("soft1: back to the title", 11, state(title));
        assertEquals(game.data().getTiles().getLine(2), Display.getCurrent().getSoftLabel(1));
        game.press(GameRunner.SOFT1); // the quit question, then No: still the title
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(title) == 15 && screen.getScoreboard().getPhase() == 0; }
        }, 5000);
        game.press(GameRunner.SELECT);
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return screen.getScoreboard().getPhase() == 1; }
        }, 5000);
        ticks(game, 3);
        assertSame(screen, appScene(game));
        assertEquals(11, state(title));

        game.press(GameRunner.SOFT2);
        promo = promo(game, promo, 2);
        game.press(GameRunner.SOFT2);
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() { return IApplication.getLaunchType() == IApplication.LAUNCH_BROWSER; }
        }, 5000);
        assertEquals("soft2: the browser opens AppParam 7", "http://localhost:8080/", IApplication.getLaunchArgs()[0]);
        promo(game, null, 2);

        // AppParam 7 empty: the platform refuses the launch.
        game.press(GameRunner.SOFT1);
        game.waitUntil(back, 5000);
        ((String[]) GameRunner.get(game.app, GmApplication.class, "args"))[7] = "";
        ticks(game, 2);
        game.press(GameRunner.SOFT2);
        promo = promo(game, promo, 2);
        game.press(GameRunner.SOFT2);
        promo(game, null, 6); // the connection-error page
        assertEquals("\uFF2F\uFF2B", Display.getCurrent().getSoftLabel(1));
        game.press(GameRunner.SOFT1);
        promo(game, null, 2); // back to the offer
        assertNull(game.error());
    }

    @Test
    public void menuKeysMoveOverTheEntriesWithTheirHelpAndSelectOpensEach() throws Exception {
        game = GameRunner.boot(null);
        toMenu(game);
        final MenuScene menu = (MenuScene) game.top();
        CyclicIndex entry = (CyclicIndex) GameRunner.get(menu, MenuScene.class, "selection");
        assertEquals("a first run starts on the tutorial", 4, entry.getIndex());
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return ((Integer) GameRunner.get(menu, MenuScene.class, "timer")).intValue() == 0; }
        }, 5000);
        ticks(game, 2);
        int[][] help = new int[5][];
        help[4] = pixels(game, 10, 200, 160, 30);
        int[] keys = { GameRunner.DOWN, GameRunner.RIGHT, GameRunner.LEFT, GameRunner.DOWN, GameRunner.DOWN, GameRunner.RIGHT, GameRunner.UP, GameRunner.RIGHT };
        int[] after = { 0, 3, 0, 1, 2, 2, 1, 4 };
        for (int i = 0; i < keys.length; i++) {
            key(game, keys[i]);
            assertEquals("key " + i, after[i], entry.getIndex());
            help[after[i]] = pixels(game, 10, 200, 160, 30);
        }
        assertTrue("modes 1 and 2 are locked: one message", Arrays.equals(help[1], help[2]));
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                if (i != 1 || j != 2) assertFalse("help " + i + " vs " + j, Arrays.equals(help[i], help[j]));
            }
        }

        key(game, GameRunner.LEFT);
        key(game, GameRunner.UP);
        game.press(GameRunner.SELECT); // mode 0
        game.waitFor(SummaryScreen.class);
        assertEquals(0, game.data().getStage());
        game.press(GameRunner.SOFT1);
        game.waitFor(MenuScene.class);
        key(game, GameRunner.RIGHT);
        game.press(GameRunner.SELECT); // Options
        game.waitFor(OptionScene.class);
        game.press(GameRunner.SOFT1);
        game.waitFor(MenuScene.class);
        assertSame("the menu stays below", menu, game.top());
        key(game, GameRunner.DOWN);
        game.press(GameRunner.SELECT); // Tutorial
        game.waitFor(GameStage.class);
        assertEquals(3, game.data().getStage());
        assertNull(game.error());
    }

    @Test
    public void lockedModesRefuseAndTheCreditsOpenOnlyOnceEveryCourseIsDone() throws Exception {
        game = GameRunner.boot(null);
        toMenu(game);
        BaseScene menu = game.top();
        CyclicIndex entry = (CyclicIndex) GameRunner.get(menu, MenuScene.class, "selection");
        key(game, GameRunner.DOWN);
        key(game, GameRunner.DOWN);
        assertEquals(1, entry.getIndex());
        key(game, GameRunner.SELECT);
        ticks(game, 2);
        assertSame("mode 1 is locked", menu, game.top());
        assertEquals("the buzzer", 10, lastEffect(game));
        key(game, GameRunner.SOFT2);
        ticks(game, 2);
        assertEquals("no credits yet", 1, state(menu));
        game.press(GameRunner.SOFT1);
        game.waitFor(PlayScene.class);

        // Every course done, the bonus course too; saved, and the next start loads it.
        GameData data = game.data();
        for (int mode = 0; mode < 3; mode++) {
            for (int course = 0; course < (mode == 0 ? 10 : 5); course++) {
                data.setFlag(mode, course);
                data.setRect(mode, course, 100, 100, 100, 4);
            }
        }
        data.setStageOneCleared(true);
        data.setStageTwoCleared(true);
        data.setBonusUnlocked(true);
        data.saveProgress();
        game.stop();
        newProcess();
        game = GameRunner.boot(null);
        game.waitFor(PlayScene.class);
        assertTrue("progress is loaded: the title adds the bonus friends",
                ((Boolean) GameRunner.get(game.top(), PlayScene.class, "useExtraSprites")).booleanValue());
        toMenu(game);
        assertEquals(game.data().getTiles().getLine(8), Display.getCurrent().getSoftLabel(1));
        entry = (CyclicIndex) GameRunner.get(game.top(), MenuScene.class, "selection");
        assertEquals("a later start begins on mode 0", 0, entry.getIndex());
        key(game, GameRunner.DOWN);
        game.press(GameRunner.SELECT);
        game.waitFor(SummaryScreen.class);
        assertEquals("mode 1 opens", 1, game.data().getStage());
        game.press(GameRunner.SOFT1);
        game.waitFor(MenuScene.class);
        game.press(GameRunner.SOFT2);
        game.waitFor(ShooterScene.class);
        assertNull(game.error());
    }

    @Test
    public void courseSelectListsTheOpenCoursesWithRecordsAndStartsTheChosenOne() throws Exception {
        game = GameRunner.boot(null);
        toPrompt(game);
        GameData data = game.data();
        data.setFlag(0, 0);
        data.setFlag(0, 1);
        data.setRect(0, 1, 30000, 2000, 1500, 3);
        game.press(GameRunner.SELECT);
        game.waitFor(MenuScene.class);
        key(game, GameRunner.DOWN);
        game.press(GameRunner.SELECT);
        game.waitFor(SummaryScreen.class);
        CyclicIndex course = (CyclicIndex) GameRunner.get(game.top(), SummaryScreen.class, "selector");
        assertEquals(0, course.getIndex());
        ticks(game, 4);
        int[][] shown = new int[3][];
        shown[0] = pixels(game, 0, 30, 240, 85);
        key(game, GameRunner.UP);
        assertEquals("two cleared: three courses open", 2, course.getIndex());
        ticks(game, 4);
        shown[2] = pixels(game, 0, 30, 240, 85);
        key(game, GameRunner.DOWN);
        key(game, GameRunner.DOWN);
        assertEquals(1, course.getIndex());
        ticks(game, 4);
        shown[1] = pixels(game, 0, 30, 240, 85);
        assertTrue("no record: same panel", Arrays.equals(shown[0], shown[2]));
        assertFalse("course 2 shows its record", Arrays.equals(shown[0], shown[1]));

        game.press(GameRunner.SOFT1);
        game.waitFor(MenuScene.class);
        assertEquals("backing out keeps the slot", 0, data.getSlot(0));
        game.press(GameRunner.SELECT);
        game.waitFor(SummaryScreen.class);
        key(game, GameRunner.DOWN);
        game.press(GameRunner.SELECT);
        game.waitFor(GameStageScreen.class);
        assertEquals("the run is on course 2", 1, data.getTimer());
        assertEquals(1, data.getSlot(0));
        DataInputStream in = Connector.openDataInputStream(ScratchpadConnection.scratchpadUrl(1, 9, 1));
        assertEquals("remembered in the settings record", 1, in.read());
        in.close();
        assertNull(game.error());
    }

    @Test
    public void aFailedArchiveOpenShowsTheErrorScreenAndSoft1EndsTheApplication() throws Exception {
        // AppParam 6 = 0: AppMain copies no data section, so the archive in scratchpad 0 does not open.
        game = GameRunner.boot(new String[] { null, null, null, null, null, null, "0" });
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return appScene(game) instanceof TextScreen; }
        }, 5000);
        game.frames(2);
        assertEquals("\u7D42\u4E86", Display.getCurrent().getSoftLabel(0));
        int white = 0;
        int[] text = pixels(game, 0, 100, 240, 40);
        for (int i = 0; i < text.length; i++) {
            if ((text[i] & 0xFFFFFF) == 0xFFFFFF) white++;
        }
        assertTrue("the two lines are drawn", white > 50);
        game.press(GameRunner.SOFT1);
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() { return IApplication.isTerminated(); }
        }, 5000);
    }
}
