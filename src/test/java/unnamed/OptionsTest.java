package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.PhoneSystem;

import java.io.DataInputStream;

import javax.microedition.io.Connector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Options (menu -> Options): volumes, vibration, the wide layout; kept in the settings record. */
public class OptionsTest {
    private GameRunner game;

    @Before
    public void firstRun() throws Exception {
        GameRunner.freshScratchpad();
        FrontScenesTest.newProcess();
    }

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    private static int volume(int port) throws Exception {
        AudioPresenter[] ports = (AudioPresenter[]) GameRunner.get(SoundPlayer.getInstance(), SoundPlayer.class, "presenters");
        return ports[port].getVolume();
    }

    /** From the menu's first-run cursor (Tutorial) up to Options. */
    private void toOptions() throws Exception {
        FrontScenesTest.key(game, GameRunner.UP);
        game.press(GameRunner.SELECT);
        game.waitFor(OptionScene.class);
    }

    private void pressAndSee(int key, int volume, int effects) throws Exception {
        FrontScenesTest.key(game, key);
        assertEquals("music volume", volume, game.data().getLives());
        assertEquals("effects volume", effects, game.data().getBombs());
        assertEquals(SoundScheduler.SCROLL_STEPS[volume], volume(0));
        assertEquals(SoundScheduler.SCROLL_STEPS[effects], volume(1));
    }

    @Test
    public void volumesStepBothWaysVibrationTogglesWithAPulseAndAllComeBackOnTheNextStart() throws Exception {
        game = GameRunner.boot(null);
        FrontScenesTest.toMenu(game);
        toOptions();
        pressAndSee(GameRunner.RIGHT, 3, 2); // first-run volumes are 2 and 2
        pressAndSee(GameRunner.SELECT, 4, 2);
        pressAndSee(GameRunner.RIGHT, 5, 2);
        pressAndSee(GameRunner.RIGHT, 0, 2);
        pressAndSee(GameRunner.LEFT, 5, 2);
        pressAndSee(GameRunner.LEFT, 4, 2);
        FrontScenesTest.key(game, GameRunner.DOWN);
        pressAndSee(GameRunner.LEFT, 4, 1);
        pressAndSee(GameRunner.LEFT, 4, 0);
        pressAndSee(GameRunner.LEFT, 4, 5);
        pressAndSee(GameRunner.SELECT, 4, 0);
        pressAndSee(GameRunner.RIGHT, 4, 1);

        FrontScenesTest.key(game, GameRunner.DOWN);
        assertTrue(game.data().isSoundOn());
        FrontScenesTest.key(game, GameRunner.SELECT);
        assertFalse("vibration off", game.data().isSoundOn());
        assertEquals(0, PhoneSystem.getAttribute(PhoneSystem.DEV_VIBRATOR));
        game.hold(GameRunner.RIGHT);
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() { return PhoneSystem.getAttribute(PhoneSystem.DEV_VIBRATOR) == 1; }
        }, 2000);
        game.release(GameRunner.RIGHT);
        assertTrue("vibration on, with a pulse", game.data().isSoundOn());
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() { return PhoneSystem.getAttribute(PhoneSystem.DEV_VIBRATOR) == 0; }
        }, 2000);
        FrontScenesTest.key(game, GameRunner.LEFT);
        assertFalse(game.data().isSoundOn());

        FrontScenesTest.key(game, GameRunner.DOWN); // narrow screen: no layout row, so this is Back
        game.press(GameRunner.SELECT);
        game.waitFor(MenuScene.class);
        assertNull(game.error());
        game.stop();

        FrontScenesTest.newProcess();
        game = GameRunner.boot(null);
        game.waitFor(PlayScene.class);
        assertEquals(4, game.data().getLives());
        assertEquals(1, game.data().getBombs());
        assertFalse(game.data().isSoundOn());
        assertEquals("the loading applies the saved volumes", 80, volume(0));
        assertEquals(20, volume(1));
        assertEquals(20, volume(2));
    }

    @Test
    public void wideScreensAlsoOfferTheRotatedLayoutAndSoft1Leaves() throws Exception {
        game = GameRunner.boot(FrontScenesTest.WIDE);
        game.waitFor(PlayScene.class);
        game.waitUntil(new GameRunner.Check() {
            public boolean ok() throws Exception {
                return FrontScenesTest.state(game.top()) == 4 && game.screen().getScoreboard().getPhase() == 0;
            }
        }, 3000);
        game.app.setFrameInterval(10);
        game.press(GameRunner.SELECT); // the first-run question: No
        FrontScenesTest.toMenu(game);
        toOptions();
        assertFalse(game.data().isVibrateOn());
        FrontScenesTest.key(game, GameRunner.SELECT);
        assertTrue("the first row is the rotated layout", game.data().isVibrateOn());
        assertEquals("rotated: the scene gets the long side", 320, game.screen().getViewWidth());
        FrontScenesTest.key(game, GameRunner.LEFT);
        assertFalse(game.data().isVibrateOn());
        FrontScenesTest.key(game, GameRunner.RIGHT);
        assertTrue(game.data().isVibrateOn());
        game.press(GameRunner.SOFT1);
        game.waitFor(MenuScene.class);
        DataInputStream in = Connector.openDataInputStream(ScratchpadConnection.scratchpadUrl(1, 8, 1));
        assertEquals("saved on leaving", 1, in.read());
        in.close();
        assertNull(game.error());
    }
}
