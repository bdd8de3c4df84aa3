package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRunner.*;

import java.util.Vector;

import org.junit.Test;

/**
 * The result (ResultScreen, scene 6): score, rank, comments, the record on scratchpad 1, the next course, the
 * unlocks and the way back. The rules are driven with chosen race figures: they are stored in GameData and the
 * scene is entered as the run enters it at its end (clear, push 6); the keys then go through the game as usual.
 */
public class ResultTest extends Case {
    @Test
    public void aFinishedRunIsScoredRankedStoredAndOpensTheNextCourse() throws Exception {
        game = boot(null);
        game.toCourseSelect(0);
        game.startRun(RunTest.FRAME_MS);
        game.hold(RIGHT);
        game.waitFor(ResultScreen.class);
        game.release(RIGHT);
        final ResultScreen result = (ResultScreen) game.top();
        GameData data = game.data();

        // Rows appear one by one, every 10 frames; select shows the rest at once.
        game.waitUntil(() -> state(result) == 3, 3000);
        game.press(SELECT);
        assertTrue("select skips the rows", state(result) >= 7);
        // 35000 less 60 per frame, cut down to whole hundreds by the integer division.
        int base = (35000 - data.getRetries() * 60) / 100 * 100;
        // 200 per item, plus 2000 when the bonus flag (kept as isPaused) is set.
        int items = data.getSpeedLevel() * 200 + (data.isPaused() ? 2000 : 0);
        assertEquals(base, field(result, "baseScore"));
        assertEquals(base + items + data.getCombo(), field(result, "totalScore"));
        assertEquals(4, field(result, "rank"));

        // The rank comment, then the record and the news that the next course is open.
        game.waitUntil(() -> state(result) == 10, 3000);
        final String comment = line(result, 3);
        final Mover navigator = game.screen().getMover();
        // The navigator's message is set every frame, so the test waits for it rather than reading
        // it once.
        game.waitUntil(() -> comment.equals(get(navigator, Mover.class, "message")), 2000); // set every frame
        game.press(SELECT);
        game.waitUntil(() -> state(result) == 14, 3000);
        assertEquals(line(result, 34), get(game.screen().getMessageBox(), DialogBox.class, "text"));
        int[] record = record(data, 0, 0);
        // The record is kept as X, Y, W, H: base score, item points, tricks, rank.
        assertArrayEquals(new int[] {base, items, data.getCombo(), 4}, record);
        game.press(SELECT);

        // Back to course select, over the menu, with the cursor on the course just opened.
        game.waitFor(SummaryScreen.class);
        assertTrue(game.at(0) instanceof MenuScene);
        // Only the menu and course select remain; the run and the result are gone.
        assertNull(game.at(2));
        // Index 1 is the second course, the one just opened.
        assertEquals(1, ((CyclicIndex) get(game.top(), SummaryScreen.class, "selector")).getIndex());
        assertNull(game.error());

        // A new boot finds the record and the opened course on scratchpad 1.
        game.stop();
        game = boot(null);
        game.waitFor(PlayScene.class);
        assertArrayEquals(record, record(game.data(), 0, 0));
        // Mode 0 now has two courses open.
        assertEquals(2, game.data().nextUpgrade(0));
        assertEquals(1, game.data().getSlot(0));
    }

    @Test
    public void scoreAndRankFollowTheTablesOfEachMode() throws Exception {
        game = boot(null);
        game.toCourseSelect(0);
        // Mode 0, course 1: 35000 less the time (60 ms a frame) in whole hundreds; 200 an item; 2000 for the
        // bonus flag; the tricks as they are. Rank 4 from 18000, then one down every 2000.
        ResultScreen r = enter(0, 0, 131, 6, true, 450);
        assertEquals(27100, field(r, "baseScore"));
        assertEquals(1200, field(r, "itemBonus"));
        assertEquals(2000, field(r, "fullBonus"));
        assertEquals(30750, field(r, "totalScore"));
        assertRank(r, 4, new int[] {3});
        // 600 frames take 36000 ms, more than 35000, so the base score stops at 0 instead of going
        // negative.
        assertEquals(0, field(enter(0, 0, 600, 0, false, 0), "baseScore")); // slower than 35 s
        // Ranks step down at 18000, 16000 and 14000, and every rank below 4 adds comment 17.
        assertRank(enter(0, 0, 600, 0, false, 18000), 4, new int[] {3});
        assertRank(enter(0, 0, 600, 0, false, 17999), 3, new int[] {2, 17});
        assertRank(enter(0, 0, 600, 0, false, 16000), 3, new int[] {2, 17});
        assertRank(enter(0, 0, 600, 0, false, 15999), 2, new int[] {1, 17});
        assertRank(enter(0, 0, 600, 0, false, 14000), 2, new int[] {1, 17});
        assertRank(enter(0, 0, 600, 0, false, 13999), 1, new int[] {0, 17});

        // Mode 1 (bonus): no time score; rank 4 from 13500 on its first course.
        r = enter(1, 0, 10, 2, true, 11100);
        assertEquals(0, field(r, "baseScore"));
        assertRank(r, 4, new int[] {8});
        assertRank(enter(1, 0, 10, 2, true, 11099), 3, new int[] {7, 28});

        // Mode 2 (ghost): three targets (time 6600, items 4200, tricks 5400), each beaten only when passed.
        r = enter(2, 0, 471, 11, true, 5401);
        assertEquals(6700, field(r, "baseScore"));
        assertRank(r, 3, new int[] {12});
        // 12 items give 4400, so all three targets are beaten and the rank is 4.
        assertRank(enter(2, 0, 471, 12, true, 5401), 4, new int[] {13});
        // No target is beaten, so the rank is 1.
        assertRank(enter(2, 0, 600, 0, false, 0), 1, new int[] {10});
        assertNull(game.error());
    }

    @Test
    public void aRecordIsStoredOnlyWhenItIsBetter() throws Exception {
        game = boot(null);
        game.toCourseSelect(0);
        GameData data = game.data();
        // Rank 3 shows two comments; the record is stored after the last one, and course 2 opens.
        ResultScreen r = enter(0, 0, 600, 0, false, 16500);
        showComments(r, 2);
        // Rank 0 in the record: nothing is stored until the last comment page has been passed.
        assertEquals(0, data.getH(0, 0));
        game.press(SELECT);
        assertEvent(r, 34);
        assertArrayEquals(new int[] {0, 0, 16500, 3}, record(data, 0, 0));
        assertEquals(2, data.nextUpgrade(0));
        game.press(SELECT);
        backToCourseSelect();

        // Two pages are the two rank-3 comments.
        finish(enter(0, 0, 600, 0, false, 16400), 2); // worse: kept out
        assertArrayEquals(new int[] {0, 0, 16500, 3}, record(data, 0, 0));
        finish(enter(0, 0, 600, 0, false, 16600), 2); // better at the same rank: stored
        assertArrayEquals(new int[] {0, 0, 16600, 3}, record(data, 0, 0));
        // Rank 4 shows a single comment page.
        finish(enter(0, 0, 600, 0, false, 18000), 1); // a higher rank: stored
        assertArrayEquals(new int[] {0, 0, 18000, 4}, record(data, 0, 0));
        // Beating a rank-4 record is a new record at the top rank.
        ResultScreen again = enter(0, 0, 600, 0, false, 18100);
        // Comment 4 instead of 3, because this run beats a rank-4 record.
        assertRank(again, 4, new int[] {4});
        finish(again, 1);
        assertArrayEquals(new int[] {0, 0, 18100, 4}, record(data, 0, 0));
        // A repeated clear opens no further course.
        assertEquals(2, data.nextUpgrade(0));
        assertNull(game.error());
    }

    @Test
    public void clearedCoursesUnlockTheBonusAndGhostModesAndFinallyTheCredits() throws Exception {
        game = boot(null);
        game.toCourseSelect(0);
        GameData data = game.data();

        // The fifth cleared race course opens mode 1; the menu comes back alone, on that mode.
        for (int i = 0; i < 4; i++) data.setFlag(0, i);
        ResultScreen r = enter(0, 4, 600, 0, false, 13999);
        showComments(r, 2);
        game.press(SELECT);
        assertEvent(r, 34);
        game.press(SELECT);
        assertEvent(r, 35);
        game.press(SELECT);
        game.waitForMenu();
        // The menu is alone on the stack.
        assertNull(game.at(1));
        assertTrue(data.isStageOneCleared());
        // The menu cursor sits on the mode that was just opened.
        assertEquals(1, ((CyclicIndex) get(game.top(), MenuScene.class, "selection")).getIndex());

        // Twelve courses at rank 4 open mode 2.
        for (int i = 0; i < 10; i++) data.setRect(0, i, 0, 0, 20000, 4);
        data.setRect(1, 0, 0, 0, 20000, 4);
        // 14000 with no items and no bonus still gives rank 4 on this course, as the single
        // comment page shows.
        r = enter(1, 1, 0, 0, false, 14000);
        showComments(r, 1);
        game.press(SELECT);
        assertEvent(r, 34);
        game.press(SELECT);
        assertEvent(r, 36);
        game.press(SELECT);
        game.waitForMenu();
        assertTrue(data.isStageTwoCleared());
        assertEquals(2, ((CyclicIndex) get(game.top(), MenuScene.class, "selection")).getIndex());

        // The first time all twenty courses are cleared at rank 4, the credits follow.
        for (int m = 0; m < 3; m++) {
            // Mode 0 has ten courses and modes 1 and 2 have five each, twenty in all.
            for (int i = 0; i < (m == 0 ? 10 : 5); i++) {
                data.setFlag(m, i);
                // The last ghost course gets its rank-4 record from the race entered below.
                if (m != 2 || i != 4) data.setRect(m, i, 0, 0, 20000, 4);
            }
        }
        // 100 frames give a base score of 29000; 31 items with the bonus give 8200; 6601 tricks
        // pass 5400.
        r = enter(2, 4, 100, 31, true, 6601); // last ghost course: all three targets beaten
        assertRank(r, 4, new int[] {16});
        showComments(r, 1);
        game.press(SELECT);
        assertEvent(r, 33);
        game.press(SELECT);
        game.waitFor(CreditsScene.class);
        assertEquals(20, data.countMaxed());
        assertNull(game.error());
    }

    // ---------------------------------------------------------------------------------------------

    /** Stores the race figures and enters the result as the run does at its end. */
    private ResultScreen enter(int mode, int course, int frames, int items, boolean bonus, int tricks) throws Exception {
        final BaseScene before = game.top();
        GameData data = game.data();
        SceneStack stack = (SceneStack) get(game.screen(), GameScreen.class, "scenes");
        final Vector ops = (Vector) get(stack, SceneStack.class, "pendingOps");
        // Earlier scene ops must finish first, so the clear and push below are the only ones
        // pending.
        game.waitUntil(() -> ops.isEmpty(), 2000);
        // Vector's methods lock on the vector itself, so no other thread can use the queue while
        // this block holds it, until the figures and both ops are in.
        synchronized (ops) {
            data.setStage(mode);
            // The course goes in as timer, frames as retries, items as speed level, the bonus flag
            // as paused and tricks as combo.
            data.setTimer(course);
            data.setRetries(frames);
            data.setSpeedLevel(items);
            data.setPaused(bonus);
            data.setCombo(tricks);
            stack.clearAll();
            stack.push(6);
        }
        game.waitUntil(() -> {
            BaseScene top = game.top();
            // top != before, because the result entered by an earlier call may still be on top.
            return ops.isEmpty() && top != before && top instanceof ResultScreen;
        }, 3000);
        return (ResultScreen) game.top();
    }

    private static void assertRank(ResultScreen r, int rank, int[] comments) throws Exception {
        assertEquals(rank, field(r, "rank"));
        Vector ids = (Vector) get(r, ResultScreen.class, "messageIds");
        assertEquals(comments.length, ids.size());
        for (int i = 0; i < comments.length; i++) assertEquals(comments[i], ((Integer) ids.elementAt(i)).intValue());
    }

    /** Skips the rows and pages on to the last of the comments. */
    private void showComments(final ResultScreen r, int pages) throws Exception {
        // From state 2 on, the rows have started, so select skips them to the comments (state 10).
        game.waitUntil(() -> state(r) >= 2, 3000);
        game.press(SELECT);
        game.waitUntil(() -> state(r) == 10, 3000);
        // The first page is already up, and each press shows the next one.
        for (int i = 1; i < pages; i++) game.press(SELECT);
    }

    /** Shows the result through its comments (no news) and goes back to course select. */
    private void finish(ResultScreen r, int pages) throws Exception {
        showComments(r, pages);
        game.press(SELECT);
        backToCourseSelect();
    }

    private void backToCourseSelect() throws Exception {
        game.waitFor(SummaryScreen.class);
        assertTrue(game.at(0) instanceof MenuScene);
    }

    /** Waits for the news (event text in the message box) and checks it. */
    private void assertEvent(final ResultScreen r, int line) throws Exception {
        final DialogBox box = game.screen().getMessageBox();
        final String text = line(r, line);
        // State 14 is the event message.
        game.waitUntil(() -> state(r) == 14 && text.equals(get(box, DialogBox.class, "text")), 3000);
    }

    private static int field(ResultScreen r, String name) throws Exception {
        return getInt(r, ResultScreen.class, name);
    }

    private static String line(ResultScreen r, int i) throws Exception {
        return ((TextData) get(r, ResultScreen.class, "labelPainter")).getLine(i);
    }

    private static int[] record(GameData data, int mode, int course) {
        return new int[] {data.getX(mode, course), data.getY(mode, course), data.getW(mode, course), data.getH(mode, course)};
    }
}
