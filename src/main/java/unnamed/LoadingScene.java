/*
 * Runs startup loading as a state machine that update advances once per call. Each state does one
 * step and moves on: file system init, polling the scheduler, applying settings, loading progress,
 * images, labels and the map, starting the shared mover, and preloading the data that PlayScene's
 * animation players ask for. draw paints a progress bar computed from the state index. The last
 * state replaces the scene stack with scene 2.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;


/**
 * Initial loading scene with progress bar.
 *
 * <p>Steps through file system init, settings, level data and the animation
 * resources, showing a progress bar meanwhile.</p>
 */
public final class LoadingScene extends BaseScene implements ParamDefaults {

    private ProgressPanel loadingBar;
    private int progress;

    public LoadingScene(SceneStack stack) {
        super(stack);
    }

    /**
     * Builds the progress panel at display size and fills its six color slots. The frame interval
     * is set to 1 so a loading step runs every frame, and progress starts again at 0.
     */
    public final void reset() {
        super.reset();
        loadingBar = new ProgressPanel(
                context.getDisplayWidth(), context.getDisplayHeight(),
                "ゲーム準備中...", "(C)Sample Soft");
        loadingBar.setColor(0, 0x0100FE);
        loadingBar.setColor(1, 0x10B7F0);
        loadingBar.setColor(2, 0xFFFFFF);
        loadingBar.setColor(3, 0x4903CA);
        loadingBar.setColor(4, 0xFE8105);
        loadingBar.setColor(5, 0xFFFFFF);
        loadingBar.setContainerSize(
                context.getDisplayWidth(), context.getDisplayHeight());
        app.setFrameInterval(1);
        progress = 0;
    }

    public final void dispose() {
        super.dispose();
        loadingBar = null;
    }

    public final void update(int key, int released, int held) {
        super.update(key, released, held);
        switch (currentState) {
        case 0:
            setNextState(1, true);
            break;
        case 1: {
            // If init fails, the error is handed to app and the state stays at 1, so the next
            // update calls init again unless the app stops.
            boolean ok = context.getResources().init();
            if (!ok) {
                app.setError(new RuntimeException("file system init error"));
                break;
            }
            setNextState(2, true);
            break;
        }
        case 2: {
            // Polled on every update; the scene waits in this state until the scheduler reports
            // that it is done.
            if (context.getScheduler().advance()) {
                setNextState(3, true);
            }
            break;
        }
        case 3: {
            input.setMainVolume(level.getLives());
            input.setLayerVolume(level.getBombs());
            setNextState(4, true);
            break;
        }
        case 4: {
            level.loadProgress();
            setNextState(5, true);
            break;
        }
        case 5: {
            ResourceLoader hud = context.getResources();
            hud.loadImage("c", 0, 0);
            for (int i = 0; i < 5; ++i) {
                hud.loadImage("e", i, 0);
            }
            if (context.isWideMode()) {
                level.loadImages();
            }
            setNextState(6, true);
            break;
        }
        case 6: {
            level.loadLabels();
            setNextState(7, true);
            break;
        }
        case 7: {
            level.loadMap();
            setNextState(8, true);
            break;
        }
        case 8: {
            // Starts the shared mover, which PlayScene later sets inactive.
            context.getMover().begin(4, "cg1", "cs1", 5);
            setNextState(9, true);
            break;
        }
        case 9: {
            ResourceLoader hud = context.getResources();
            hud.loadData("cg0");
            // Must match the names and counts used for spriteA, spriteB and spriteC in PlayScene,
            // "cg0" with 37 tracks and "eg4" with ParamDefaults.DEFAULTS[4].
            for (int track = 0; track < 37; ++track) {
                hud.loadRecords("cs0_" + track);
            }
            hud.loadData("eg4");
            for (int track = 0; track < ParamDefaults.DEFAULTS[4]; ++track) {
                hud.loadRecords("es4_" + track);
            }
            setNextState(10, true);
            break;
        }
        case 10: {
            // Every scene is cleared from the stack before scene 2 is pushed, so this loading
            // scene is never returned to.
            parent.clearAll();
            parent.push(2);
            break;
        }
        }
        // The bar's percentage comes from the state index: state 3 gives 30 and state 10 gives
        // 100.
        progress = (currentState * 100) / 10;
    }

    public final void draw(Graphics g, Painter painter) {
        loadingBar.paint(g, progress);
    }
}
