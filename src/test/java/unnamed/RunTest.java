package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gmode.framework.GmApplication;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.io.Connector;

import org.junit.After;
import org.junit.Test;

/**
 * The run (GameStageScreen, scene 5) from course select, driven by held keys as the launcher hands them over.
 * The frame interval is cut to {@link #FRAME_MS} ms once the menu is up: the game counts frames, not time.
 */
public class RunTest {
    static final int FRAME_MS = 10;

    private GameRunner game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    @Test
    public void theRunLoadsStartsRidesTheKeysAndHandsItsFiguresToTheResult() throws Exception {
        game = toCourseSelect(0);
        final BaseScene run = startRun(game); // course 1
        final Kart kart = runner(run);
        final SpriteSet2 course = course(run);

        // READY blinks (banner on, banner off) while the timer runs down; the course is not drawn yet.
        Set<Integer> centre = new HashSet<Integer>();
        while (state(run) == 3) {
            centre.add(Integer.valueOf(game.app.getScreen().getScreenImage().getRGB(120, 120)));
            Thread.sleep(2);
        }
        assertTrue("READY blinks", centre.size() >= 2);

        // The start panel enters from the right edge and leaves past the left one; then the rider drops in.
        int firstPanelX = Integer.MIN_VALUE;
        while (state(run) < 6) {
            if (state(run) == 5 && firstPanelX == Integer.MIN_VALUE) firstPanelX = intField(run, "panelX");
            Thread.sleep(1);
        }
        assertTrue("panel starts on the right", firstPanelX > 120);
        assertTrue("panel ends off the left edge", intField(run, "panelX") < 0);
        game.waitUntil(() -> state(run) == 7, 5000);
        assertTrue("in the air while dropping in", kart.getState() >= 5);
        game.waitUntil(() -> state(run) == 9, 5000);
        int start = course.getCursor();
        assertTrue("the start column is where the rider landed", start > 0 && start <= column(kart));

        // Ride: right boosts; up on a kicker jumps; in the air the held right does tricks; down lands.
        game.hold(GameRunner.RIGHT);
        boolean up = false, down = false, boosted = false, midway = false, landingStance = false;
        while (state(run) == 9) {
            int s = kart.getState();
            boosted |= kart.isBoosting();
            int shown = intField(run, "displayedScore");
            midway |= shown > 0 && shown < (course.getLastColumn() - start) * 24;
            if ((s == 3 || s == 4) != up) {
                up = !up;
                if (up) game.hold(GameRunner.UP); else game.release(GameRunner.UP);
            }
            if ((s == 8 || s == 9) && !down && kartInt(kart, "pendingBonus") > 0) {
                down = true;
                game.hold(GameRunner.DOWN);
            }
            if (s == 6 && down) landingStance = true;
            if (s == 1 && down) {
                down = false;
                game.release(GameRunner.DOWN);
            }
            assertNull(game.error());
            Thread.sleep(1);
        }
        game.release(GameRunner.RIGHT);
        if (up) game.release(GameRunner.UP);
        if (down) game.release(GameRunner.DOWN);
        assertTrue("goal, not " + state(run), state(run) >= 14 && state(run) <= 19);
        assertTrue("boosted", boosted);
        assertTrue("landing stance after a trick", landingStance);
        assertTrue("the goal is at the finish column", column(kart) >= course.getLastColumn());
        assertTrue(course.getLastColumn() < course.getMapWidth());
        assertEquals("landed at the goal", 1, kart.getState());
        assertTrue("progress shown midway", midway);
        assertEquals("progress full at the goal", (course.getLastColumn() - start) * 24, intField(run, "displayedScore"));
        assertTrue("items taken", kart.getHitCount() > 0);
        assertTrue("tricks banked", kart.getScore() > 0);
        assertTrue("an obstacle was met", obstacleMet(course));
        Camera camera = (Camera) GameRunner.get(run, GameStageScreen.class, "motion");
        assertTrue("the camera keeps the rider in view past the finish", Math.abs((kart.getY() - camera.getY()) >> 12) < 120);
        // The ground under a column (where the camera stops past the finish, and the air marker) is read on
        // the route, flat or sloped.
        StageController map = (StageController) GameRunner.get(run, GameStageScreen.class, "courseMap");
        ByteGrid grid = course.getBullets();
        for (int c = 0; c < course.getMapWidth(); c++) {
            int r = 0;
            while (grid.get(c, r) <= 0 || grid.get(c, r) == 100) r++;
            assertEquals("ground at column " + c, r * 24 + SpawnTable.SPAWN_DATA[grid.get(c, r)][2], map.computeSpan(c, 0) >> 12);
        }

        // The goal panel sweeps across, then the figures are stored and the result opens.
        int frames = intField(run, "missCount");
        int items = kart.getHitCount(), tricks = kart.getScore();
        boolean bonus = kart.isFinished();
        await(game, ResultScreen.class);
        assertNull(game.error());
        GameData data = game.data();
        assertTrue(frames > 0);
        assertEquals(frames, data.getRetries());
        assertEquals(items, data.getSpeedLevel());
        assertEquals(tricks, data.getCombo());
        assertEquals(bonus, data.isPaused());
    }

    @Test
    public void softTwoRetriesAndThePauseMenuSetsSavesResumesAndQuits() throws Exception {
        game = toCourseSelect(0);
        final BaseScene run = startRun(game);
        final Kart kart = runner(run);
        game.hold(GameRunner.RIGHT);
        game.waitUntil(() -> state(run) == 9 && column(kart) > 20, 15000);

        // soft2: the run starts again from the top of the course.
        game.press(GameRunner.SOFT2);
        game.waitUntil(() -> state(run) >= 10, 2000);
        game.waitUntil(() -> state(run) >= 4 && state(run) <= 9, 5000);
        assertTrue(column(kart) < 2);
        assertEquals(0, intField(run, "missCount"));
        game.waitUntil(() -> state(run) == 9, 10000);
        game.release(GameRunner.RIGHT);
        game.frames(3);

        // soft1: the menu slides in and the run is frozen.
        byte[] before = settingsRecord();
        game.press(GameRunner.SOFT1);
        game.waitUntil(() -> menuOpen(run) && intField(run, "menuState") == 2, 2000);
        long x = kart.getX();
        game.frames(5);
        assertEquals(x, kart.getX());
        GameData data = game.data();
        assertEquals(2, data.getLives());
        assertEquals(2, data.getBombs());
        assertTrue(data.isSoundOn());
        game.press(GameRunner.DOWN);   // music volume
        game.press(GameRunner.RIGHT);
        game.press(GameRunner.DOWN);   // effects volume
        game.press(GameRunner.LEFT);
        game.press(GameRunner.DOWN);   // vibration
        game.press(GameRunner.SELECT);
        assertEquals(3, data.getLives());
        assertEquals(1, data.getBombs());
        assertFalse(data.isSoundOn());
        game.press(GameRunner.DOWN);   // back
        game.press(GameRunner.SELECT);
        game.waitUntil(() -> !menuOpen(run), 2000);
        assertFalse("settings saved when the menu closes", Arrays.equals(before, settingsRecord()));
        game.waitUntil(() -> kart.getX() > x, 2000);

        // Quit (the first row): back to course select with the menu below it.
        game.press(GameRunner.SOFT1);
        game.waitUntil(() -> menuOpen(run) && intField(run, "menuState") == 2, 2000);
        game.press(GameRunner.SELECT);
        await(game, SummaryScreen.class);
        assertTrue(game.at(0) instanceof MenuScene);
        assertTrue(game.at(1) instanceof SummaryScreen);
        assertNull(game.at(2));
        assertNull(game.error());

        game.stop();
        game = boot();
        await(game, PlayScene.class);
        assertEquals(3, game.data().getLives());
        assertEquals(1, game.data().getBombs());
        assertFalse(game.data().isSoundOn());
    }

    @Test
    public void fallingIntoTheOutRowShowsTheCourseOutPanelThenRetriesOrPauses() throws Exception {
        game = toCourseSelect(0);
        final BaseScene run = startRun(game);
        final Kart kart = runner(run);
        final SpriteSet2 course = course(run);
        game.waitUntil(() -> state(run) == 9, 10000);

        // The route ends a few columns ahead: only the bottom row of fall-out cells (100) is left below.
        ByteGrid grid = course.getBullets();
        int from = column(kart) + 4;
        for (int c = from; c < course.getMapWidth(); c++) {
            for (int r = 0; r < course.getMapHeight() - 1; r++) grid.set(c, r, (byte) 0);
        }
        assertEquals(100, grid.get(from, course.getMapHeight() - 1));
        game.waitUntil(() -> state(run) >= 13, 10000);
        assertEquals(13, state(run));
        assertTrue(kart.isGoalReached());
        assertFalse(kart.isPastEnd());
        assertTrue(column(kart) >= from);

        // The panel drops from above the screen; select does nothing until it has landed.
        assertTrue(intField(run, "panelY") < 120 << 12);
        game.press(GameRunner.SELECT);
        assertEquals(13, state(run));
        // soft1 pauses; soft1 again resumes.
        game.press(GameRunner.SOFT1);
        assertTrue(menuOpen(run));
        game.press(GameRunner.SOFT1);
        game.waitUntil(() -> !menuOpen(run), 2000);
        game.waitUntil(() -> intField(run, "subPhase") == 2, 5000);
        assertEquals(120 << 12, intField(run, "panelY"));
        game.press(GameRunner.SELECT);
        game.waitUntil(() -> state(run) >= 4 && state(run) <= 9, 5000);
        assertFalse(kart.isGoalReached());
        assertTrue(column(kart) < 2);

        // The same fall again; soft2 retries as well, and no result was stored.
        game.waitUntil(() -> state(run) == 13 && intField(run, "subPhase") == 2, 15000);
        game.press(GameRunner.SOFT2);
        game.waitUntil(() -> state(run) >= 4 && state(run) <= 9, 5000);
        assertEquals(0, game.data().getRetries());
        assertTrue(game.top() == run);
        assertNull(game.error());
    }

    @Test
    public void theGhostRaceRidesTheRecordedRivalAndShowsItsProgress() throws Exception {
        game = toCourseSelect(2);
        final BaseScene run = startRun(game);
        final Kart rival = (Kart) GameRunner.get(run, GameStageScreen.class, "partnerRunner");
        assertTrue(rival != null);
        game.waitUntil(() -> state(run) == 9, 10000);
        final int start = course(run).getCursor();
        game.waitUntil(() -> column(rival) > start + 10, 5000);
        boolean boosted = false;
        for (int i = 0; i < 50 && !boosted; i++) {
            boosted = rival.isBoosting();
            Thread.sleep(2);
        }
        assertTrue("the rival rides the ghost's held right", boosted);
        int shown = intField(run, "displayedBest");
        assertTrue("rival progress shown", shown > 10 * 24);
        assertNull(game.error());
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers, also used by ResultTest.

    /** Boots on a fresh scratchpad and opens course select for mode 0 (race), 1 (bonus) or 2 (ghost). */
    static GameRunner toCourseSelect(int mode) throws Exception {
        GameRunner.freshScratchpad();
        final GameRunner game = boot();
        await(game, PlayScene.class);
        fast(game);
        game.waitUntil(() -> {
            BaseScene title = game.top();
            return title instanceof PlayScene && state(title) == 11; // the title waits for select
        }, 10000);
        game.press(GameRunner.SELECT);
        await(game, MenuScene.class);
        if (mode == 1) game.data().setStageOneCleared(true); // opened by clearing courses
        if (mode == 2) game.data().setStageTwoCleared(true);
        for (int i = 0; i <= mode; i++) game.press(GameRunner.DOWN); // a first run starts on the last entry
        game.press(GameRunner.SELECT);
        await(game, SummaryScreen.class);
        return game;
    }

    /** Boots as a new phone process would: the sound singleton that the last run's exit released is made anew. */
    static GameRunner boot() throws Exception {
        Constructor c = SoundPlayer.class.getDeclaredConstructor();
        c.setAccessible(true);
        GameRunner.set(null, SoundPlayer.class, "instance", c.newInstance());
        return GameRunner.boot(null);
    }

    /**
     * Waits until the scene is on top of the stack and no stack operation is pending (as GameRunner.waitFor, whose
     * two reads of the top can meet the stack emptied in between).
     */
    static void await(GameRunner game, Class scene) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (GameRunner.get(game.app, GmApplication.class, "scene") instanceof GameScreen) {
                BaseScene top = game.top();
                Vector ops = (Vector) GameRunner.get(GameRunner.get(game.screen(), GameScreen.class, "stage"), SceneStack.class, "pendingOps");
                if (top != null && top.getClass() == scene && ops.isEmpty()) return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no " + scene.getSimpleName() + "; top is " + game.top() + ", error " + game.error());
    }

    /** Starts the course under the cursor and waits until it has loaded (the READY blink). */
    static BaseScene startRun(final GameRunner game) throws Exception {
        game.press(GameRunner.SELECT);
        await(game, GameStageScreen.class);
        final BaseScene run = game.top();
        game.waitUntil(() -> state(run) >= 3, 10000);
        return run;
    }

    /** Keeps the frame interval at most FRAME_MS while this game runs (scenes set their own). */
    static void fast(final GameRunner game) {
        Thread t = new Thread() {
            public void run() {
                try {
                    while (((Boolean) GameRunner.get(game.app, GmApplication.class, "running")).booleanValue()) {
                        if (((Integer) GameRunner.get(game.app, GmApplication.class, "frameIntervalMs")).intValue() > FRAME_MS) {
                            GameRunner.set(game.app, GmApplication.class, "frameIntervalMs", Integer.valueOf(FRAME_MS));
                        }
                        Thread.sleep(2);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    static int state(BaseScene scene) throws Exception {
        return ((Integer) GameRunner.get(scene, BaseScene.class, "currentState")).intValue();
    }

    static int intField(BaseScene run, String name) throws Exception {
        return ((Integer) GameRunner.get(run, GameStageScreen.class, name)).intValue();
    }

    static Kart runner(BaseScene run) throws Exception {
        return (Kart) GameRunner.get(run, GameStageScreen.class, "runner");
    }

    static SpriteSet2 course(BaseScene run) throws Exception {
        return ((StageController) GameRunner.get(run, GameStageScreen.class, "courseMap")).getMap().getStage();
    }

    static int column(Kart kart) {
        return (int) ((kart.getX() >> 12) / 24);
    }

    private static int kartInt(Kart kart, String name) throws Exception {
        return ((Integer) GameRunner.get(kart, Kart.class, name)).intValue();
    }

    private static boolean menuOpen(BaseScene run) throws Exception {
        return ((Boolean) GameRunner.get(run, GameStageScreen.class, "menuOpen")).booleanValue();
    }

    /** True when an obstacle (kind 0 or 1) has counted the rider's contact. */
    private static boolean obstacleMet(SpriteSet2 course) throws Exception {
        Vector actors = course.getEffects().getItems();
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            Vector keys = (Vector) GameRunner.get(a, Actor.class, "keys");
            if (a.getKind() <= 1 && keys.contains(Integer.valueOf(0))) return true;
        }
        return false;
    }

    /** The settings record: the first 16 bytes of scratchpad 1. */
    private static byte[] settingsRecord() throws Exception {
        return Arrays.copyOf(Files.readAllBytes(Connector.getScratchpadFile(1).toPath()), 16);
    }
}
