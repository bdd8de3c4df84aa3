package unnamed;

import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Launcher;

import gmode.framework.GmApplication;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Starts the game as the launcher does (descriptor, AppMain, start(), its own frame thread),
 * without a window, and lets a test press keys and look at the scene that runs.
 */
public final class GameRunner {
    public static final int LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19, SELECT = 20, SOFT1 = 21, SOFT2 = 22;

    public final GmApplication app;

    private GameRunner(GmApplication app) {
        this.app = app;
    }

    /** A fresh scratchpad folder: the phone's state as on a first run. */
    public static File freshScratchpad() throws Exception {
        File dir = Files.createTempDirectory("sp").toFile();
        System.setProperty("doja.scratchpad", dir.getPath());
        return dir;
    }

    /** Boots the packaged descriptor, with AppParam argument i replaced by args[i] where args[i] is not null. */
    public static GameRunner boot(String[] args) throws Exception {
        // A phone starts a new VM for each application; here the sound singleton that the last run
        // released is made anew instead.
        Constructor c = SoundPlayer.class.getDeclaredConstructor();
        c.setAccessible(true);
        set(null, SoundPlayer.class, "instance", c.newInstance());
        Properties jam = new Properties();
        jam.load(GameRunner.class.getResourceAsStream("/game.jam"));
        if (args != null) {
            String[] param = jam.getProperty("AppParam").trim().split("\\s+");
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) param[i] = args[i];
            }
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

    public void stop() throws Exception {
        app.stopRunning();
        long end = System.currentTimeMillis() + 5000;
        while (!IApplication.isTerminated() && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    public GameScreen screen() throws Exception {
        return (GameScreen) get(app, GmApplication.class, "scene");
    }

    /** The scene on top of the stack, or null. */
    public BaseScene top() throws Exception {
        if (!(get(app, GmApplication.class, "scene") instanceof GameScreen)) return null;
        Object stack = get(screen(), GameScreen.class, "stage");
        int i = ((Integer) get(stack, SceneStack.class, "topIndex")).intValue();
        return i < 0 ? null : ((BaseScene[]) get(stack, SceneStack.class, "scenes"))[i];
    }

    /** The scene at stack position i (0 = bottom), or null. */
    public BaseScene at(int i) throws Exception {
        BaseScene[] scenes = (BaseScene[]) get(get(screen(), GameScreen.class, "stage"), SceneStack.class, "scenes");
        return scenes[i];
    }

    public GameData data() throws Exception {
        return screen().getPlayer();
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
        return ((java.util.Vector) get(get(screen(), GameScreen.class, "stage"), SceneStack.class, "pendingOps")).isEmpty();
    }

    /** Waits until the condition field of the top scene (or any object) reaches the value. */
    public void waitUntil(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met after " + ms + " ms; top is " + top() + ", error " + error());
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Presses and releases a key, each held for a few frames. */
    public void press(int key) throws Exception {
        Launcher.sendKey(0, key);
        frames(3);
        Launcher.sendKey(1, key);
        frames(3);
    }

    public void hold(int key) {
        Launcher.sendKey(0, key);
    }

    public void release(int key) {
        Launcher.sendKey(1, key);
    }

    /** Sleeps about n frames of the current frame interval. */
    public void frames(int n) throws Exception {
        int ms = ((Integer) get(app, GmApplication.class, "frameIntervalMs")).intValue();
        Thread.sleep((long) n * Math.max(ms, 5) + 20);
    }

    public static Object get(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static void set(Object o, Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
