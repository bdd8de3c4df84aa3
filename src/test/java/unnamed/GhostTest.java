package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Constructor;

import javax.microedition.io.Connector;

import org.junit.After;
import org.junit.Test;

/** Mode 2: every run is recorded; the rival replays the built-in run until a won race saves the player's own. */
public class GhostTest {
    private GameRunner game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    /** A new phone process: the sound singleton released by the last run's exit is made anew. */
    private static GameRunner start() throws Exception {
        Constructor c = SoundPlayer.class.getDeclaredConstructor();
        c.setAccessible(true);
        GameRunner.set(null, SoundPlayer.class, "instance", c.newInstance());
        return GameRunner.toTitle();
    }

    private static int state(BaseScene scene) throws Exception {
        return ((Integer) GameRunner.get(scene, BaseScene.class, "currentState")).intValue();
    }

    private static byte[] log(InputRecorder recorder) throws Exception {
        return (byte[]) ((byte[]) GameRunner.get(recorder, InputRecorder.class, "inputLog")).clone();
    }

    /** Presses the key until the cursor shows the target, each time waiting for the game to take the key. */
    private void moveTo(final CyclicIndex cursor, int key, int target) throws Exception {
        for (int i = 0; i < 5 && cursor.getIndex() != target; i++) {
            final int before = cursor.getIndex();
            game.press(key);
            game.waitUntil(new GameRunner.Check() {
                public boolean ok() { return cursor.getIndex() != before; }
            }, 5000);
        }
        assertEquals(target, cursor.getIndex());
    }

    /** Title -> menu -> Ghost race -> course 0; returns the race once it runs (state 9), at a quick frame rate. */
    private GameStageScreen startGhostRace() throws Exception {
        final BaseScene title = game.top();
        game.press(GameRunner.SELECT); // skips the intro
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(title) == 11; }
        }, 10000);
        game.press(GameRunner.SELECT);
        game.waitFor(MenuScene.class);
        moveTo((CyclicIndex) GameRunner.get(game.top(), MenuScene.class, "selection"), GameRunner.DOWN, 2);
        game.press(GameRunner.SELECT);
        game.waitFor(SummaryScreen.class);
        moveTo((CyclicIndex) GameRunner.get(game.top(), SummaryScreen.class, "selector"), GameRunner.UP, 0);
        game.press(GameRunner.SELECT);
        game.waitFor(GameStageScreen.class);
        final GameStageScreen race = (GameStageScreen) game.top();
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(race) >= 2; }
        }, 20000);
        game.app.setFrameInterval(2);
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return state(race) == 9; }
        }, 20000);
        return race;
    }

    @Test
    public void aWonGhostRaceSavesTheRunAndTheNextStartRacesAgainstIt() throws Exception {
        GameRunner.freshScratchpad();
        game = start();
        GameData data = game.data();
        data.setStageOneCleared(true);
        data.setStageTwoCleared(true);

        // First race: no saved run yet, so the rival replays the built-in /0.scr.bin.
        final GameStageScreen race = startGhostRace();
        assertArrayEquals(game.screen().getHud().loadScreen(0, 800), log(data.getEffectSet()));
        Kart runner = (Kart) GameRunner.get(race, GameStageScreen.class, "runner");
        final Kart rival = (Kart) GameRunner.get(race, GameStageScreen.class, "partnerRunner");
        // The course data holds too few items and kickers to beat the targets, so the rider's
        // counters are raised as a skilled run would (items 25 x 200 > 4200, tricks 6000 > 5400).
        GameRunner.set(runner, Kart.class, "hitCount", Integer.valueOf(25));
        GameRunner.set(runner, Kart.class, "score", Integer.valueOf(6000));
        game.hold(GameRunner.RIGHT);
        for (int i = 0; i < 3; i++) {
            game.frames(15);
            game.press(GameRunner.UP);
        }
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() { return (rival.getX() >> 12) > 200; } // the rival rides
        }, 10000);
        assertTrue("the HUD follows the rival",
                ((Integer) GameRunner.get(race, GameStageScreen.class, "displayedBest")).intValue() > 0);
        game.waitFor(ResultScreen.class, 30000);
        game.release(GameRunner.RIGHT);
        byte[] run = log(data.getSpriteSet());
        boolean boost = false, jump = false;
        for (int i = 0; i < run.length; i++) {
            boost |= (run[i] & 8) != 0;
            jump |= (run[i] & 1) != 0;
        }
        assertTrue("held RIGHT and pressed UP were recorded", boost && jump);
        assertEquals(4, ((Integer) GameRunner.get(game.top(), ResultScreen.class, "rank")).intValue());
        // Select through the rows, the message and the "saved as the ghost" event, back to the course list.
        long end = System.currentTimeMillis() + 30000;
        while (game.top() instanceof ResultScreen && System.currentTimeMillis() < end) {
            final BaseScene result = game.top();
            final int waiting = state(result);
            final int page = ((Integer) GameRunner.get(result, ResultScreen.class, "resultIndex")).intValue();
            if (waiting != 10 && waiting != 14) {
                game.frames(1);
                continue;
            }
            game.press(GameRunner.SELECT);
            game.waitUntil(new GameRunner.Check() {
                public boolean ok() throws Exception {
                    return game.top() != result || state(result) != waiting
                            || ((Integer) GameRunner.get(result, ResultScreen.class, "resultIndex")).intValue() != page;
                }
            }, 5000);
        }
        game.waitFor(SummaryScreen.class);
        assertNull(game.error());
        assertTrue(data.hasBit(0));
        byte[] saved = new byte[800];
        DataInputStream in = Connector.openDataInputStream(ScratchpadConnection.scratchpadUrl(2, 0, 800));
        in.readFully(saved);
        in.close();
        assertArrayEquals(run, saved);
        game.stop();

        // Next start: the saved run comes back as the rival.
        game = start();
        assertTrue(game.data().hasBit(0));
        final GameStageScreen again = startGhostRace();
        assertArrayEquals(run, log(game.data().getEffectSet()));
        final Kart ghost = (Kart) GameRunner.get(again, GameStageScreen.class, "partnerRunner");
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception { return (ghost.getX() >> 12) > 200; }
        }, 10000);
        assertTrue(game.data().getEffectSet().getLogPos() > 0);
        assertNull(game.error());
    }

    @Test
    public void aSavedRunReadsBackAsTheSameKeyBits() throws Exception {
        GameRunner.freshScratchpad();
        Connector.setScratchpadSizes(null);
        int[] keys = { 0x20000, 0x80000, 0x10000, 0x40000, 0x100000, 0x1F0000, 0x200000 | 0x40000, 0 };
        int[] kept = { 0x20000, 0x80000, 0x10000, 0x40000, 0x100000, 0x1F0000, 0x40000, 0 };
        InputRecorder recorder = new InputRecorder(null);
        recorder.setMode(1);
        // A longer older run is dropped by resetLog, so none of it reaches the saved ghost.
        for (int i = 0; i < 20; i++) recorder.recordInput(0x20000);
        recorder.resetLog();
        for (int i = 0; i < 805; i++) recorder.recordInput(keys[i % keys.length]);
        assertEquals(800, recorder.getLogPos());
        recorder.saveLog(2, 3);
        recorder.resetLog();
        recorder.saveLog(2, 2); // the neighbour slot leaves slot 3 alone

        InputRecorder player = new InputRecorder(null);
        player.setMode(2);
        player.loadLog(2, 3);
        for (int i = 0; i < 800; i++) assertEquals("frame " + i, kept[i % kept.length], player.playbackInput());
        assertEquals(0, player.playbackInput());
        player.rewind();
        assertEquals(kept[0], player.playbackInput());
    }
}
