package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRunner.*;

import com.nttdocomo.ui.PhoneSystem;

import java.lang.reflect.Field;

import org.junit.Test;

/** The credits (CreditsScene): staff roll, key combos, and the code that opens bonus course 11. */
public class CreditsTest extends Case {
    /**
     * Short names so each combo reads as a row of arrows.
     */
    private static final int L = LEFT, U = UP, R = RIGHT, D = DOWN;

    /** The name of the sound last given to audio channel i (the stand-in keeps the bytes: "sndNN name"). */
    private static String sound(int channel) throws Exception {
        Object s = presenter(channel).getSound();
        Field data = s.getClass().getDeclaredField("data");
        data.setAccessible(true);
        // The sound's bytes begin with its five-character name, such as "snd06".
        return new String((byte[]) data.get(s)).substring(0, 5);
    }

    private static Check playing(final int channel, final String name) {
        return () -> name.equals(sound(channel));
    }

    private static Mover cameo(CreditsScene credits, String name) throws Exception {
        return (Mover) get(credits, CreditsScene.class, name);
    }

    private void keys(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) game.press(keys[i]);
    }

    /** Enters a combo, holding its last key until the effect shows (it may last only a few frames). */
    private void combo(int[] keys, Check effect) throws Exception {
        for (int i = 0; i < keys.length - 1; i++) game.press(keys[i]);
        // The last key stays down while the wait polls, so an effect lasting only a few frames is
        // seen; the finally releases it even if the wait fails.
        game.hold(keys[keys.length - 1]);
        try {
            game.waitUntil(effect, 5000);
        } finally {
            game.release(keys[keys.length - 1]);
        }
        // Lets the release be taken before the next combo starts.
        game.frames(2);
    }

    /** Every course done, the menu's soft2; returns the rolling credits, at a quick frame rate. */
    private CreditsScene startCredits() throws Exception {
        game = toTitle();
        game.clearEveryCourse();
        game.toMenu();
        game.press(SOFT2);
        final CreditsScene credits = (CreditsScene) game.loaded(CreditsScene.class, 2);
        // State 3 is the roll. The combos below count there, but the bonus code does not, as
        // soft2DuringTheRollLeavesAndTheCodeWaitsForTheEnd shows.
        game.waitUntil(() -> state(credits) == 3, 5000);
        return credits;
    }

    @Test
    public void theRollPlaysTheCombosAndAfterItTheCodeOpensCourse11() throws Exception {
        final CreditsScene credits = startCredits();
        // The roll starts the credits tune on the music channel.
        assertEquals("snd06", sound(0));
        int y = getInt(credits, CreditsScene.class, "spawnY");
        game.frames(5);
        assertTrue("the roll scrolls up", getInt(credits, CreditsScene.class, "spawnY") < y);

        // Cameos: rows 0, 2, 4 and the navigator for rows 1 and 7, each hidden again after its time.
        Mover[] cameos = { cameo(credits, "rightShot"), cameo(credits, "leftShot"), cameo(credits, "centerShot"),
                game.screen().getMover(), game.screen().getMover() };
        // Keys in the order of the cameos. Both navigator rows use the same Mover, so row 7 can
        // only show once row 1 has hidden it.
        int[][] cameoKeys = { { L, L, L }, { L, U, R, D }, { D, D, D, U }, { L, R, L }, { R, L, L, R } };
        for (int i = 0; i < cameos.length; i++) {
            final Mover shown = cameos[i];
            // A cameo still shown from the last combo would make the check pass at once.
            assertFalse("cameo " + i, shown.isActive());
            combo(cameoKeys[i], () -> shown.isActive());
            game.waitUntil(() -> !shown.isActive(), 5000);
        }
        // Vibration pulse (row 3): the vibrator is on for 5 frames, so the frames are slowed to see it.
        game.app.setFrameInterval(60);
        combo(new int[] { U, D, L, R }, () -> PhoneSystem.getAttribute(PhoneSystem.DEV_VIBRATOR) == 1);
        game.app.setFrameInterval(2);
        // Music test (row 5) cycles the tunes from 6 to 0, 1; sound test (row 6) the effects from 9 on.
        String[] tunes = { "snd00", "snd01" };
        String[] effects = { "snd09", "snd10" };
        // Two rounds give tunes 0 then 1, and effects 9 then 10.
        for (int i = 0; i < 2; i++) {
            combo(new int[] { R, L, R }, playing(0, tunes[i]));
            combo(new int[] { D, R, D }, playing(1, effects[i]));
        }

        // After the roll, right-left-down-right opens the bonus course.
        game.waitUntil(() -> state(credits) == 5, 20000);
        combo(new int[] { R, L, D, R }, () -> game.data().isBonusUnlocked());
        game.waitUntil(() -> state(credits) == 11, 5000);
        game.waitUntil(playing(0, "snd07"), 5000); // the jingle
        TextData message = (TextData) get(credits, CreditsScene.class, "stageTiles");
        assertEquals(message.getLine(0), get(game.screen().getMessageBox(), DialogBox.class, "text"));
        assertEquals(0, game.data().getStage());
        game.press(SELECT);
        game.waitFor(MenuScene.class);
        assertNull(game.error());

        // Saved in scratchpad 1: course slot 10 of mode 0 (settings byte 9), the unlock (progress byte 334).
        byte[] saved = saved(1, 0, 512);
        // Byte 9 holds the course slot of mode 0; the progress bytes start at 16.
        assertEquals(10, saved[9]);
        assertEquals(1, saved[16 + 334]);
        assertEquals(11, game.data().nextUpgrade(0)); // mode 0 now lists 11 courses
    }

    @Test
    public void soft2DuringTheRollLeavesAndTheCodeWaitsForTheEnd() throws Exception {
        CreditsScene credits = startCredits();
        // Entered in state 3, the code is not taken.
        keys(new int[] { R, L, D, R });
        game.frames(5);
        assertEquals(3, state(credits));
        game.press(SOFT2);
        game.waitFor(MenuScene.class);
        assertNull(game.error());
        assertFalse(game.data().isBonusUnlocked());
    }

    @Test
    public void aComboMatchesOnlyItsOwnSequence() {
        KeySequenceMatcher code = new KeySequenceMatcher(new int[] { R, L, D, R });
        int[] typed = { R, -1, L, -1, D, -1, R };          // no-key frames between the presses
        // Only the last key reports a match; the -1 frames neither count nor reset the attempt.
        for (int i = 0; i < typed.length; i++) assertEquals(i == typed.length - 1, code.matchNext(typed[i]));
        int[] wrong = { R, L, U, D };                       // a wrong key drops the attempt
        for (int i = 0; i < wrong.length; i++) assertFalse(code.matchNext(wrong[i]));
        int[] restart = { R, L, R, L, D, R };              // the wrong key starts a new attempt
        for (int i = 0; i < restart.length; i++) assertEquals(i == restart.length - 1, code.matchNext(restart[i]));
        assertFalse(code.matchNext(L));                     // after a match it starts over
        assertFalse(code.matchNext(D));
        assertFalse(code.matchNext(R));
    }
}
