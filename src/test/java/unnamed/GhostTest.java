package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRunner.*;

import javax.microedition.io.Connector;

import org.junit.Test;

/** Mode 2: every run is recorded; the rival replays the built-in run until a won race saves the player's own. */
public class GhostTest extends Case {
    private static byte[] log(InputRecorder recorder) throws Exception {
        // Copies the log: the recorder keeps writing into its own array, so a later frame could
        // change what is being compared.
        return (byte[]) ((byte[]) get(recorder, InputRecorder.class, "inputLog")).clone();
    }

    /** Title -> menu -> Ghost race -> course 0; returns the race once it runs (state 9), at a quick frame rate. */
    private GameStageScreen startGhostRace() throws Exception {
        game.toCourseSelect(2);
        game.moveTo((CyclicIndex) get(game.top(), SummaryScreen.class, "selector"), UP, 0);
        // A 2 ms frame interval makes the race run quickly; the game counts frames, not time.
        final GameStageScreen race = game.startRun(2);
        game.waitUntil(() -> state(race) == 9, 20000);
        return race;
    }

    @Test
    public void aWonGhostRaceSavesTheRunAndTheNextStartRacesAgainstIt() throws Exception {
        game = toTitle();
        GameData data = game.data();
        data.setStageOneCleared(true);
        data.setStageTwoCleared(true);

        // First race: no saved run yet, so the rival replays the built-in /0.scr.bin.
        final GameStageScreen race = startGhostRace();
        // Before any save, the playback holds the first 800 bytes of the built-in run, 800 being
        // the log length.
        assertArrayEquals(game.screen().getResources().loadScreen(0, 800), log(data.getPlayback()));
        final Kart runner = (Kart) get(race, GameStageScreen.class, "runner");
        final Kart rival = (Kart) get(race, GameStageScreen.class, "partnerRunner");
        // Held RIGHT all the way, UP held while on a kicker: enough items and tricks for every target.
        game.hold(RIGHT);
        boolean up = false, boosted = false, hudFollows = false;
        while (state(race) == 9) {
            int s = runner.getState();
            // States 3 and 4 are on a kicker. Switching only when that changes pairs every hold
            // with exactly one release.
            if ((s == 3 || s == 4) != up) {
                up = !up;
                if (up) game.hold(UP); else game.release(UP);
            }
            boosted |= rival.isBoosting();
            // Above 240, that is, more than ten columns of 24 px.
            hudFollows |= getInt(race, GameStageScreen.class, "displayedBest") > 10 * 24;
            Thread.sleep(1);
        }
        game.release(RIGHT);
        if (up) game.release(UP);
        assertTrue("the rival rides the ghost's held right", boosted);
        assertTrue("the HUD follows the rival", hudFollows);
        game.waitFor(ResultScreen.class, 30000);
        byte[] run = log(data.getRecording());
        boolean boost = false, jump = false;
        for (int i = 0; i < run.length; i++) {
            // The assertion below reads bit 8 as the held RIGHT and bit 1 as the UP.
            boost |= (run[i] & 8) != 0;
            jump |= (run[i] & 1) != 0;
        }
        assertTrue("held RIGHT and pressed UP were recorded", boost && jump);
        assertEquals(4, getInt(game.top(), ResultScreen.class, "rank"));
        // Select through the rows, the message and the "saved as the ghost" event, back to the course list.
        long end = System.currentTimeMillis() + 30000;
        while (game.top() instanceof ResultScreen && System.currentTimeMillis() < end) {
            final BaseScene result = game.top();
            final int waiting = state(result);
            final int page = getInt(result, ResultScreen.class, "resultIndex");
            // Select is pressed only in states 10 and 14 (a comment page, an event message); in
            // any other state the result is stepped one frame.
            if (waiting != 10 && waiting != 14) {
                game.frames(1);
                continue;
            }
            game.press(SELECT);
            // Waiting for a change before the next press keeps one press from being counted for
            // two pages.
            game.waitUntil(() -> game.top() != result || state(result) != waiting
                    || getInt(result, ResultScreen.class, "resultIndex") != page, 5000);
        }
        game.waitFor(SummaryScreen.class);
        assertNull(game.error());
        assertTrue(data.hasBit(0));
        // Scratchpad 2 holds exactly the 800 recorded bytes, starting at offset 0.
        assertArrayEquals(run, saved(2, 0, 800));
        game.stop();

        // Next start: the saved run comes back as the rival.
        game = toTitle();
        // Bit 0, set by the save, survives the restart.
        assertTrue(game.data().hasBit(0));
        final GameStageScreen again = startGhostRace();
        assertArrayEquals(run, log(game.data().getPlayback()));
        final Kart ghost = (Kart) get(again, GameStageScreen.class, "partnerRunner");
        // X is 20.12 fixed point, so >> 12 gives pixels; getting past 200 px means the replay is
        // being read.
        game.waitUntil(() -> (ghost.getX() >> 12) > 200, 10000);
        assertTrue(game.data().getPlayback().getLogPos() > 0);
        assertNull(game.error());
    }

    @Test
    public void aSavedRunReadsBackAsTheSameKeyBits() throws Exception {
        Connector.setScratchpadSizes(null);
        // Only the bits 0x10000 to 0x100000 are kept: the seventh key loses its 0x200000, as kept
        // shows.
        int[] keys = { 0x20000, 0x80000, 0x10000, 0x40000, 0x100000, 0x1F0000, 0x200000 | 0x40000, 0 };
        int[] kept = { 0x20000, 0x80000, 0x10000, 0x40000, 0x100000, 0x1F0000, 0x40000, 0 };
        InputRecorder recorder = new InputRecorder(null);
        recorder.setMode(1);
        // A longer older run is dropped by resetLog, so none of it reaches the saved ghost.
        for (int i = 0; i < 20; i++) recorder.recordInput(0x20000);
        recorder.resetLog();
        // Recording stops at 800 of the 805 inputs. 800 is 100 full cycles of the eight keys, so
        // frame i reads back as kept[i % 8].
        for (int i = 0; i < 805; i++) recorder.recordInput(keys[i % keys.length]);
        assertEquals(800, recorder.getLogPos());
        recorder.saveLog(2, 3);
        // resetLog empties the log, so the save below writes an empty run.
        recorder.resetLog();
        recorder.saveLog(2, 2); // the neighbour slot leaves slot 3 alone

        InputRecorder player = new InputRecorder(null);
        player.setMode(2);
        player.loadLog(2, 3);
        for (int i = 0; i < 800; i++) assertEquals("frame " + i, kept[i % kept.length], player.playbackInput());
        // Past the end of the log, playback gives 0.
        assertEquals(0, player.playbackInput());
        // rewind starts the playback again at frame 0.
        player.rewind();
        assertEquals(kept[0], player.playbackInput());
    }
}
