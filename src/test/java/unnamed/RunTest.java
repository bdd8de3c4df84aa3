package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRunner.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/**
 * The run (GameStageScreen, scene 5) from course select, driven by held keys as the launcher hands them over.
 * The frame interval is cut to {@link #FRAME_MS} ms once the run has loaded: the game counts frames, not time.
 */
public class RunTest extends Case {
    static final int FRAME_MS = 10;

    @Test
    public void theRunLoadsStartsRidesTheKeysAndHandsItsFiguresToTheResult() throws Exception {
        game = boot(null);
        game.toCourseSelect(0);
        final BaseScene run = game.startRun(FRAME_MS); // course 1
        final Kart kart = runner(run);
        final StageMap course = course(run);

        // State 3 is READY.
        game.waitUntil(() -> state(run) >= 3, 10000);
        // READY blinks (banner on, banner off) while the timer runs down; the course is not drawn yet.
        Set<Integer> centre = new HashSet<Integer>();
        while (state(run) == 3) {
            // The centre pixel changes as the banner blinks; two distinct values show that it
            // blinks.
            centre.add(Integer.valueOf(game.app.getScreen().getScreenImage().getRGB(120, 120)));
            Thread.sleep(2);
        }
        assertTrue("READY blinks", centre.size() >= 2);

        // The start panel enters from the right edge and leaves past the left one; then the rider drops in.
        int firstPanelX = Integer.MIN_VALUE;
        while (state(run) < 6) {
            // panelX is read at the first sample in state 5, when the panel has just entered.
            if (state(run) == 5 && firstPanelX == Integer.MIN_VALUE) firstPanelX = intField(run, "panelX");
            Thread.sleep(1);
        }
        assertTrue("panel starts on the right", firstPanelX > 120);
        assertTrue("panel ends off the left edge", intField(run, "panelX") < 0);
        game.waitUntil(() -> state(run) == 7, 5000);
        // Kart states 5 and above are in the air.
        assertTrue("in the air while dropping in", kart.getState() >= 5);
        game.waitUntil(() -> state(run) == 9, 5000);
        int start = course.getCursor();
        // The course cursor is the start column, at or before the column where the rider landed.
        assertTrue("the start column is where the rider landed", start > 0 && start <= column(kart));

        // Ride: right boosts; up on a kicker jumps; in the air the held right does tricks; down lands.
        game.hold(RIGHT);
        boolean up = false, down = false, boosted = false, midway = false, landingStance = false;
        while (state(run) == 9) {
            int s = kart.getState();
            boosted |= kart.isBoosting();
            int shown = intField(run, "displayedScore");
            // Progress is shown at 24 px per column from the start column; any value strictly
            // between 0 and the full length counts as midway.
            midway |= shown > 0 && shown < (course.getLastColumn() - start) * 24;
            // States 3 and 4 are on a kicker. Switching only when that changes pairs each hold
            // with one release.
            if ((s == 3 || s == 4) != up) {
                up = !up;
                if (up) game.hold(UP); else game.release(UP);
            }
            // In the air (state 8 or 9) with a trick bonus pending, DOWN is held once to land it.
            if ((s == 8 || s == 9) && !down && getInt(kart, Kart.class, "pendingBonus") > 0) {
                down = true;
                game.hold(DOWN);
            }
            // State 6 is the landing stance.
            if (s == 6 && down) landingStance = true;
            // Back on the ground (state 1), DOWN is released.
            if (s == 1 && down) {
                down = false;
                game.release(DOWN);
            }
            assertNull(game.error());
            Thread.sleep(1);
        }
        game.release(RIGHT);
        if (up) game.release(UP);
        if (down) game.release(DOWN);
        // States 14 to 19 are the goal sequence.
        assertTrue("goal, not " + state(run), state(run) >= 14 && state(run) <= 19);
        assertTrue("boosted", boosted);
        assertTrue("landing stance after a trick", landingStance);
        assertTrue("the goal is at the finish column", column(kart) >= course.getLastColumn());
        // The finish lies before the map's last column, so there is course left to show past it.
        assertTrue(course.getLastColumn() < course.getMapWidth());
        assertEquals("landed at the goal", 1, kart.getState());
        assertTrue("progress shown midway", midway);
        assertEquals("progress full at the goal", (course.getLastColumn() - start) * 24, intField(run, "displayedScore"));
        assertTrue("items taken", kart.getHitCount() > 0);
        assertTrue("tricks banked", kart.getScore() > 0);
        assertTrue("an obstacle was met", obstacleMet(course));
        Camera camera = (Camera) get(run, GameStageScreen.class, "motion");
        // Y is 20.12 fixed point; the rider has to stay within 120 px of the camera.
        assertTrue("the camera keeps the rider in view past the finish", Math.abs((kart.getY() - camera.getY()) >> 12) < 120);
        // The ground under a column (where the camera stops past the finish, and the air marker) is read on
        // the route, flat or sloped.
        StageController map = (StageController) get(run, GameStageScreen.class, "courseMap");
        ByteGrid grid = course.getRouteGrid();
        for (int c = 0; c < course.getMapWidth(); c++) {
            int r = 0;
            while (grid.get(c, r) <= 0 || grid.get(c, r) == 100) r++;
            // Expected ground in pixels: 24 per row above the tile, plus that tile's SPAWN_DATA[2]
            // offset.
            assertEquals("ground at column " + c, r * 24 + SpawnTable.SPAWN_DATA[grid.get(c, r)][2], map.computeSpan(c, 0) >> 12);
        }

        // The goal panel sweeps across, then the figures are stored and the result opens.
        int frames = intField(run, "missCount");
        int items = kart.getHitCount(), tricks = kart.getScore();
        boolean bonus = kart.isFinished();
        game.waitFor(ResultScreen.class);
        assertNull(game.error());
        GameData data = game.data();
        assertTrue(frames > 0);
        // Frames go in as retries, items as speed level, tricks as combo and the bonus as paused.
        assertEquals(frames, data.getRetries());
        assertEquals(items, data.getSpeedLevel());
        assertEquals(tricks, data.getCombo());
        assertEquals(bonus, data.isPaused());
    }

    @Test
    public void softTwoRetriesAndThePauseMenuSetsSavesResumesAndQuits() throws Exception {
        game = boot(null);
        game.toCourseSelect(0);
        final BaseScene run = game.startRun(FRAME_MS);
        final Kart kart = runner(run);
        game.hold(RIGHT);
        game.waitUntil(() -> state(run) == 9 && column(kart) > 20, 15000);

        // soft2: the run starts again from the top of the course.
        game.press(SOFT2);
        // State 10 or above is the restart leaving the run; states 4 to 9 mean the run has started
        // again.
        game.waitUntil(() -> state(run) >= 10, 2000);
        game.waitUntil(() -> state(run) >= 4 && state(run) <= 9, 5000);
        assertTrue(column(kart) < 2);
        assertEquals(0, intField(run, "missCount"));
        game.waitUntil(() -> state(run) == 9, 10000);
        game.release(RIGHT);
        game.frames(3);

        // soft1: the menu slides in and the run is frozen.
        byte[] before = saved(1, 0, 16);
        game.press(SOFT1);
        game.waitUntil(() -> menuOpen(run) && intField(run, "menuState") == 2, 2000);
        long x = kart.getX();
        game.frames(5);
        // The rider has not moved in five frames, so the run is frozen.
        assertEquals(x, kart.getX());
        GameData data = game.data();
        // First-run defaults: both volumes at 2, vibration on.
        assertEquals(2, data.getLives());
        assertEquals(2, data.getBombs());
        assertTrue(data.isSoundOn());
        game.press(DOWN);   // music volume
        game.press(RIGHT);
        game.press(DOWN);   // effects volume
        game.press(LEFT);
        game.press(DOWN);   // vibration
        game.press(SELECT);
        // RIGHT raised music to 3, LEFT lowered effects to 1, and SELECT turned vibration off.
        assertEquals(3, data.getLives());
        assertEquals(1, data.getBombs());
        assertFalse(data.isSoundOn());
        game.press(DOWN);   // back
        game.press(SELECT);
        game.waitUntil(() -> !menuOpen(run), 2000);
        assertFalse("settings saved when the menu closes", Arrays.equals(before, saved(1, 0, 16)));
        // The run moves again once the menu is closed.
        game.waitUntil(() -> kart.getX() > x, 2000);

        // Quit (the first row): back to course select with the menu below it.
        game.press(SOFT1);
        game.waitUntil(() -> menuOpen(run) && intField(run, "menuState") == 2, 2000);
        game.press(SELECT);
        game.waitFor(SummaryScreen.class);
        assertTrue(game.at(0) instanceof MenuScene);
        assertTrue(game.at(1) instanceof SummaryScreen);
        // Nothing sits above course select: the run scene is gone.
        assertNull(game.at(2));
        assertNull(game.error());

        game.stop();
        game = boot(null);
        game.waitFor(PlayScene.class);
        assertEquals(3, game.data().getLives());
        assertEquals(1, game.data().getBombs());
        assertFalse(game.data().isSoundOn());
    }

    @Test
    public void ridingIntoThePitShowsTheCourseOutPanelThenRetriesOrPausesAndAnUpJumpClearsIt() throws Exception {
        game = toTitle();
        // Clearing courses 1 and 2 opens course 3, at index 2.
        game.data().setFlag(0, 0);
        game.data().setFlag(0, 1);
        game.toCourseSelect(0);
        game.moveTo((CyclicIndex) get(game.top(), SummaryScreen.class, "selector"), UP, 2);
        final BaseScene run = game.startRun(FRAME_MS); // course 3: a pit at columns 54-55
        final Kart kart = runner(run);
        game.waitUntil(() -> state(run) == 9, 10000);

        // Riding straight in with RIGHT held drops the rider through the pit into the out row.
        game.hold(RIGHT);
        game.waitUntil(() -> state(run) >= 13, 10000);
        game.release(RIGHT);
        assertEquals(13, state(run));
        // While out, isGoalReached is set and isPastEnd is not.
        assertTrue(kart.isGoalReached());
        assertFalse(kart.isPastEnd());
        assertTrue("out at the pit, not " + column(kart), column(kart) >= 54);

        // The panel drops from above the screen; select does nothing until it has landed.
        assertTrue(intField(run, "panelY") < 120 << 12);
        game.press(SELECT);
        assertEquals(13, state(run));
        // soft1 pauses; soft1 again resumes.
        game.press(SOFT1);
        assertTrue(menuOpen(run));
        game.press(SOFT1);
        game.waitUntil(() -> !menuOpen(run), 2000);
        // subPhase 2: the panel has landed, and select is now taken.
        game.waitUntil(() -> intField(run, "subPhase") == 2, 5000);
        assertEquals(120 << 12, intField(run, "panelY"));
        game.press(SELECT);
        game.waitUntil(() -> state(run) >= 4 && state(run) <= 9, 5000);
        assertFalse(kart.isGoalReached());
        assertTrue(column(kart) < 2);

        // The same fall again with no key held; soft2 retries as well, and no result was stored.
        game.waitUntil(() -> state(run) == 13 && intField(run, "subPhase") == 2, 15000);
        game.press(SOFT2);
        game.waitUntil(() -> state(run) >= 4 && state(run) <= 9, 5000);
        // No frames were stored, because the fall gave no result.
        assertEquals(0, game.data().getRetries());
        assertTrue(game.top() == run);

        // An up-jump from the run-up (columns 48-53) clears the pit.
        game.waitUntil(() -> state(run) == 9, 10000);
        game.hold(RIGHT);
        game.waitUntil(() -> column(kart) >= 49, 10000);
        game.press(UP);
        // The wait also ends if the run leaves state 9, so a failed jump shows up in the next
        // assertion instead of as a timeout.
        game.waitUntil(() -> column(kart) > 57 && kart.getState() == 1 || state(run) != 9, 10000);
        game.release(RIGHT);
        assertEquals(9, state(run));
        assertFalse(kart.isGoalReached());
        assertNull(game.error());
    }

    @Test
    public void aRiderThatOverrunsAShortTileWhereTheRouteEndsLeavesFromThatTile() throws Exception {
        game = boot(null);
        game.toCourseSelect(0);
        final BaseScene run = game.startRun(FRAME_MS);
        final Kart kart = runner(run);
        game.waitUntil(() -> state(run) == 9, 10000);
        // With the run frozen, the game thread leaves the kart alone while the grid is edited and
        // the step is called.
        game.press(SOFT1); // the run is frozen while the menu is open
        game.waitUntil(() -> menuOpen(run) && intField(run, "menuState") == 2, 2000);

        // A flat tile at half height (row 18), then a short rising one (row 50, 6 across and 12 up) where
        // the route ends; nothing else around them.
        ByteGrid grid = course(run).getRouteGrid();
        int c = 2, r = 2;
        for (int x = c; x <= c + 2; x++) {
            // The 3x3 block of cells around the two tiles is emptied.
            for (int y = r - 1; y <= r + 1; y++) grid.set(x, y, (byte) 0);
        }
        grid.set(c, r, (byte) 18);
        grid.set(c + 1, r, (byte) 50);
        // 17 px of travel from 3 px before the flat tile's end: 14 px are left at the short tile, which is 13.4 long.
        long[] out = { (24 * c + 21) << 12, (24 * r + 12) << 12 };
        Method step = Kart.class.getDeclaredMethod("stepAlongRoute", long[].class, int[].class, int[].class,
                long.class, long.class, long.class, long.class, long[].class);
        step.setAccessible(true);
        // 17 << 12 is the travel. The start position is passed as a copy, so only out gets
        // written.
        step.invoke(kart, out.clone(), new int[] { c, r }, SpawnTable.SPAWN_DATA[18], 24L << 12, 0L, 24L << 12,
                17L << 12, out);
        assertEquals("off the route", 5, kart.getState());
        // The short tile ends at 24 * 3 + 6 = 78 px.
        assertTrue("leaves past the short tile's end, not from where it was", out[0] > (24 * (c + 1) + 6) << 12);
    }

    private static int intField(BaseScene run, String name) throws Exception {
        return getInt(run, GameStageScreen.class, name);
    }

    private static Kart runner(BaseScene run) throws Exception {
        return (Kart) get(run, GameStageScreen.class, "runner");
    }

    private static StageMap course(BaseScene run) throws Exception {
        return ((StageController) get(run, GameStageScreen.class, "courseMap")).getMap().getStage();
    }

    private static int column(Kart kart) {
        // Converts 20.12 fixed point to pixels, then to columns of 24 px.
        return (int) ((kart.getX() >> 12) / 24);
    }

    private static boolean menuOpen(BaseScene run) throws Exception {
        return ((Boolean) get(run, GameStageScreen.class, "menuOpen")).booleanValue();
    }

    /** True when an obstacle (kind 0 or 1) has counted the rider's contact. */
    private static boolean obstacleMet(StageMap course) throws Exception {
        Vector actors = course.getEffects().getItems();
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            Vector keys = (Vector) get(a, Actor.class, "keys");
            if (a.getKind() <= 1 && keys.contains(Integer.valueOf(0))) return true;
        }
        return false;
    }
}
