/*
 * Drives the Options scene with the game's own keys and checks that each setting reaches GameData,
 * the sound presenters and the settings record kept across boots. The getters are used as the test
 * finds them: getLives and getBombs hold the music and effects volumes, isSoundOn the vibration
 * and isVibrateOn the rotated layout. pressAndSee is the shared step: one key, then both volumes
 * checked in GameData and, through SoundScheduler.SCROLL_STEPS, on presenters 0 and 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRunner.*;

import com.nttdocomo.ui.PhoneSystem;

import org.junit.Test;

/** Options (menu -> Options): volumes, vibration, the wide layout; kept in the settings record. */
public class OptionsTest extends Case {
    /** From the menu's first-run cursor (Tutorial) up to Options. */
    private void toOptions() throws Exception {
        game.key(UP);
        game.press(SELECT);
        game.waitFor(OptionScene.class);
    }

    /**
     * Both volumes are checked after every key, so a key that changes the wrong row fails at once.
     */
    private void pressAndSee(int key, int volume, int effects) throws Exception {
        game.key(key);
        assertEquals("music volume", volume, game.data().getLives());
        assertEquals("effects volume", effects, game.data().getBombs());
        assertEquals(SoundScheduler.SCROLL_STEPS[volume], presenter(0).getVolume());
        assertEquals(SoundScheduler.SCROLL_STEPS[effects], presenter(1).getVolume());
    }

    @Test
    public void volumesStepBothWaysVibrationTogglesWithAPulseAndAllComeBackOnTheNextStart() throws Exception {
        game = boot(null);
        game.toMenu();
        toOptions();
        // Volumes run from 0 to 5 and wrap both ways: RIGHT from 5 gives 0, LEFT from 0 gives 5,
        // and SELECT steps up as RIGHT does.
        pressAndSee(RIGHT, 3, 2); // first-run volumes are 2 and 2
        pressAndSee(SELECT, 4, 2);
        pressAndSee(RIGHT, 5, 2);
        pressAndSee(RIGHT, 0, 2);
        pressAndSee(LEFT, 5, 2);
        pressAndSee(LEFT, 4, 2);
        // DOWN moves to the effects row, so the music volume stays at 4 from here on.
        game.key(DOWN);
        pressAndSee(LEFT, 4, 1);
        pressAndSee(LEFT, 4, 0);
        pressAndSee(LEFT, 4, 5);
        pressAndSee(SELECT, 4, 0);
        pressAndSee(RIGHT, 4, 1);

        game.key(DOWN);
        // Vibration starts on; SELECT turns it off with no pulse, while holding RIGHT turns it
        // back on and the vibrator reads 1 until the pulse ends.
        assertTrue(game.data().isSoundOn());
        game.key(SELECT);
        assertFalse("vibration off", game.data().isSoundOn());
        assertEquals(0, PhoneSystem.getAttribute(PhoneSystem.DEV_VIBRATOR));
        game.hold(RIGHT);
        game.waitUntil(() -> PhoneSystem.getAttribute(PhoneSystem.DEV_VIBRATOR) == 1, 2000);
        game.release(RIGHT);
        assertTrue("vibration on, with a pulse", game.data().isSoundOn());
        game.waitUntil(() -> PhoneSystem.getAttribute(PhoneSystem.DEV_VIBRATOR) == 0, 2000);
        game.key(LEFT);
        assertFalse(game.data().isSoundOn());

        game.key(DOWN); // narrow screen: no layout row, so this is Back
        game.press(SELECT);
        game.waitFor(MenuScene.class);
        assertNull(game.error());
        game.stop();

        // A fresh boot reads the stored settings back, and the loading sets presenter 2 to the
        // effects volume as it does presenter 1.
        game = boot(null);
        game.waitFor(PlayScene.class);
        assertEquals(4, game.data().getLives());
        assertEquals(1, game.data().getBombs());
        assertFalse(game.data().isSoundOn());
        assertEquals("the loading applies the saved volumes", 80, presenter(0).getVolume());
        assertEquals(20, presenter(1).getVolume());
        assertEquals(20, presenter(2).getVolume());
    }

    @Test
    public void wideScreensAlsoOfferTheRotatedLayoutAndSoft1Leaves() throws Exception {
        game = boot(WIDE);
        game.waitFor(PlayScene.class);
        // Waits for the first-run question to be ready for a key, since SELECT must land on it
        // before the menu can be reached.
        game.waitUntil(() -> state(game.top()) == 4 && game.screen().getMessageBox().getPhase() == 0, 3000);
        game.app.setFrameInterval(10);
        game.press(SELECT); // the first-run question: No
        game.toMenu();
        toOptions();
        assertFalse(game.data().isVibrateOn());
        game.key(SELECT);
        assertTrue("the first row is the rotated layout", game.data().isVibrateOn());
        assertEquals("rotated: the scene gets the long side", 320, game.screen().getViewWidth());
        game.key(LEFT);
        assertFalse(game.data().isVibrateOn());
        game.key(RIGHT);
        assertTrue(game.data().isVibrateOn());
        // SOFT1 leaves and saves; the saved settings byte at offset 8 then holds the layout choice
        // as 1.
        game.press(SOFT1);
        game.waitFor(MenuScene.class);
        assertEquals("saved on leaving", 1, saved(1, 8, 1)[0]);
        assertNull(game.error());
    }
}
