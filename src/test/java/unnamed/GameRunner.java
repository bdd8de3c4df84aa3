package unnamed;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Launcher;

import gmode.framework.GmApplication;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import javax.microedition.io.Connector;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the game as the launcher does (descriptor, AppMain, start(), its own frame thread),
 * without a window, and lets a test press keys and look at the scene that runs.
 */
public final class GameRunner {
    /**
     * Key codes as Launcher.sendKey takes them.
     */
    public static final int LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19, SELECT = 20, SOFT1 = 21, SOFT2 = 22;
    /** Boot arguments of a wide screen (AppParam 9 and 10). */
    public static final String[] WIDE = { null, null, null, null, null, null, null, null, null, "1", "320" };

    public final GmApplication app;

    private GameRunner(GmApplication app) {
        this.app = app;
    }

    /** Base of the tests that boot the game: each test starts on a fresh scratchpad; its game is stopped after it. */
    public abstract static class Case {
        protected GameRunner game;

        @Before
        public void firstRun() throws Exception {
            // A new folder for each test keeps saves from leaking between tests. Boots within one
            // test share it.
            freshScratchpad();
        }

        @After
        public void stopGame() throws Exception {
            if (game != null) game.stop();
        }
    }

    /** A fresh scratchpad folder: the phone's state as on a first run. */
    public static File freshScratchpad() throws Exception {
        File dir = Files.createTempDirectory("sp").toFile();
        // Read at boot, so it must be set before boot is called.
        System.setProperty("doja.scratchpad", dir.getPath());
        return dir;
    }

    /** Boots the packaged descriptor, with AppParam argument i replaced by args[i] where args[i] is not null. */
    public static GameRunner boot(String[] args) throws Exception {
        // A phone starts a new VM for each application; here the sound singleton that the last run
        // released is made anew instead.
        Constructor c = SoundPlayer.class.getDeclaredConstructor();
        // The constructor is private, hence setAccessible.
        c.setAccessible(true);
        set(null, SoundPlayer.class, "instance", c.newInstance());
        Properties jam = new Properties();
        jam.load(GameRunner.class.getResourceAsStream("/game.jam"));
        if (args != null) {
            // Arguments are separated by runs of whitespace. args may not be longer than this
            // list, or the copy below throws.
            String[] param = jam.getProperty("AppParam").trim().split("\\s+");
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) param[i] = args[i];
            }
            // Joined back with single spaces.
            jam.setProperty("AppParam", String.join(" ", param));
        }
        return new GameRunner((GmApplication) Launcher.boot(jam));
    }

    /** Boots and waits for the title scene. */
    public static GameRunner toTitle() throws Exception {
        GameRunner r = boot(null);
        r.waitFor(PlayScene.class);
        return r;
    }

    /** From the title: the intro skipped by a key, the prompt up (state 11); the frames are quicker from here. */
    public void toPrompt() throws Exception {
        waitFor(PlayScene.class);
        app.setFrameInterval(10);
        final BaseScene title = top();
        // The title takes SELECT only from state 5 on.
        waitUntil(() -> state(title) >= 5, 5000);
        press(SELECT);
        waitUntil(() -> state(title) == 11, 5000);
    }

    public void toMenu() throws Exception {
        toPrompt();
        press(SELECT);
        waitForMenu();
    }

    /** Waits for the menu and its first frame, which sets the selection. */
    public void waitForMenu() throws Exception {
        waitFor(MenuScene.class);
        // State 1 is reached after the menu's first frame.
        waitUntil(() -> state(top()) >= 1, 2000);
    }

    /** From the title to course select of menu entry 0 (race), 1 (bonus) or 2 (ghost); that mode must be open. */
    public void toCourseSelect(int mode) throws Exception {
        toMenu();
        // DOWN steps 4, 0, 1, 2, so the same key reaches each mode from the first-run entry or
        // from 0.
        moveTo((CyclicIndex) get(top(), MenuScene.class, "selection"), DOWN, mode);
        press(SELECT);
        waitFor(SummaryScreen.class);
    }

    /** Starts the course under the cursor; returns the run once it has loaded, at ms a frame. */
    public GameStageScreen startRun(int ms) throws Exception {
        press(SELECT);
        return (GameStageScreen) loaded(GameStageScreen.class, ms);
    }

    /** Waits for the scene to load (state 2 on), then sets the frame interval (scenes set their own as they load). */
    public BaseScene loaded(Class scene, int ms) throws Exception {
        waitFor(scene);
        final BaseScene s = top();
        // The load wait is a fixed 20 s whatever ms is. The interval is set only afterwards,
        // because the scene sets its own while loading.
        waitUntil(() -> state(s) >= 2, 20000);
        app.setFrameInterval(ms);
        return s;
    }

    /** Presses the key until the cursor shows the target, each time waiting for the game to take the key. */
    public void moveTo(final CyclicIndex cursor, int key, int target) throws Exception {
        // At most 5 presses. Each waits for the index to change, so a key that does not move the
        // cursor fails after 5 s instead of looping.
        for (int i = 0; i < 5 && cursor.getIndex() != target; i++) {
            final int before = cursor.getIndex();
            press(key);
            waitUntil(() -> cursor.getIndex() != before, 5000);
        }
        if (cursor.getIndex() != target) throw new AssertionError("cursor at " + cursor.getIndex() + ", not " + target);
    }

    /** Every course cleared at rank 4, the bonus and ghost modes open: the progress of a finished game. */
    public void clearEveryCourse() throws Exception {
        GameData data = data();
        for (int mode = 0; mode < 3; mode++) {
            // Mode 0 has 10 courses; modes 1 and 2 have 5 each. Every one gets value 1 at rank 4.
            for (int course = 0; course < (mode == 0 ? 10 : 5); course++) {
                data.setFlag(mode, course);
                data.setRect(mode, course, 1, 1, 1, 4);
            }
        }
        // These open the bonus and ghost modes.
        data.setStageOneCleared(true);
        data.setStageTwoCleared(true);
    }

    public void stop() throws Exception {
        // Waits up to 5 s for termination; a game that does not end is not reported here.
        app.stopRunning();
        long end = System.currentTimeMillis() + 5000;
        while (!IApplication.isTerminated() && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    public GameScreen screen() throws Exception {
        // Throws ClassCastException while the promo page or error screen is the scene.
        return (GameScreen) get(app, GmApplication.class, "scene");
    }

    /** The scene on top of the stack, or null. */
    public BaseScene top() throws Exception {
        // Null while a scene other than the game screen is shown.
        if (!(get(app, GmApplication.class, "scene") instanceof GameScreen)) return null;
        Object stack = get(screen(), GameScreen.class, "scenes");
        int i = ((Integer) get(stack, SceneStack.class, "topIndex")).intValue();
        // topIndex is -1 when the stack is empty.
        return i < 0 ? null : ((BaseScene[]) get(stack, SceneStack.class, "scenes"))[i];
    }

    /** The scene at stack position i (0 = bottom), or null. */
    public BaseScene at(int i) throws Exception {
        BaseScene[] scenes = (BaseScene[]) get(get(screen(), GameScreen.class, "scenes"), SceneStack.class, "scenes");
        return scenes[i];
    }

    public GameData data() throws Exception {
        return screen().getGameData();
    }

    /** The error the frame loop holds for the error screen, or null. */
    public Throwable error() throws Exception {
        return (Throwable) get(app, GmApplication.class, "pendingError");
    }

    public void waitFor(Class scene) throws Exception {
        waitFor(scene, 20000);
    }

    public void waitFor(Class scene, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Object s = get(app, GmApplication.class, "scene");
            // Any other application scene matches at once. A stacked scene must also have no
            // pending stack operation, so it is fully pushed.
            if (s != null && s.getClass() == scene) return;
            BaseScene t = s instanceof GameScreen ? top() : null;
            if (t != null && t.getClass() == scene && idle()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + scene.getSimpleName() + " after " + ms + " ms; top is " + top()
                + ", error " + error());
    }

    /** True once no scene operation waits for the next frame. */
    private boolean idle() throws Exception {
        return ((java.util.Vector) get(get(screen(), GameScreen.class, "scenes"), SceneStack.class, "pendingOps")).isEmpty();
    }

    /** The state of a scene (the promo page keeps its own). */
    public static int state(Object scene) throws Exception {
        if (scene instanceof ConnectScreen) return getInt(scene, ConnectScreen.class, "state");
        return getInt(scene, BaseScene.class, "currentState");
    }

    /** The audio presenter of sound port i (0 music, 1 effects). */
    public static AudioPresenter presenter(int i) throws Exception {
        return ((AudioPresenter[]) get(SoundPlayer.getInstance(), SoundPlayer.class, "presenters"))[i];
    }

    /** What the game saved: length bytes of scratchpad n from pos. */
    public static byte[] saved(int n, int pos, int length) throws Exception {
        byte[] b = new byte[length];
        DataInputStream in = Connector.openDataInputStream(ScratchpadConnection.scratchpadUrl(n, pos, length));
        in.readFully(b);
        in.close();
        return b;
    }

    /** Waits until the check holds. */
    public void waitUntil(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // An exception from the check ends the wait and propagates.
            if (check.ok()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met after " + ms + " ms; top is " + top() + ", error " + error());
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits until the game screen has run n more frames. */
    public void ticks(int n) throws Exception {
        // Counts game-screen frames, so it only works while the game screen is shown.
        final int end = getInt(screen(), GameScreen.class, "frameCount") + n;
        waitUntil(() -> getInt(screen(), GameScreen.class, "frameCount") >= end, 5000);
    }

    /** Presses a key and lets the game screen take it. */
    public void key(int key) throws Exception {
        press(key);
        // Two more frames so the screen has handled the key before the caller looks.
        ticks(2);
    }

    /** Presses and releases a key, each held for a few frames. */
    public void press(int key) throws Exception {
        // 0 is press and 1 release. Three frames each let a once-a-frame key poll see both.
        Launcher.sendKey(0, key);
        frames(3);
        Launcher.sendKey(1, key);
        frames(3);
    }

    public void hold(int key) {
        // No wait; the caller must release the key.
        Launcher.sendKey(0, key);
    }

    public void release(int key) {
        Launcher.sendKey(1, key);
    }

    /** Sleeps about n frames of the current frame interval. */
    public void frames(int n) throws Exception {
        int ms = ((Integer) get(app, GmApplication.class, "frameIntervalMs")).intValue();
        // At least 5 ms a frame, plus 20 ms slack. For example, 3 frames at 10 ms sleep 50 ms, and
        // at 2 ms sleep 35 ms.
        Thread.sleep((long) n * Math.max(ms, 5) + 20);
    }

    public static Object get(Object o, Class c, String name) throws Exception {
        // The field is looked up on the class passed in, not on o's class, so a superclass's
        // private field is reached by naming that superclass.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static int getInt(Object o, Class c, String name) throws Exception {
        return ((Integer) get(o, c, name)).intValue();
    }

    public static void set(Object o, Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
