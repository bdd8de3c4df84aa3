/*
 * Runs one game screen frame by frame. update reads the buffered key event and held-key bits and
 * remaps them for the configured layout. It then feeds the scene stack and message box, advances
 * the wipe and mover, commits queued sound and requests a repaint. render draws the same
 * subsystems onto either the canvas graphics or an offscreen image, changing origin and clip
 * between layers when the overlay is on. Layout comes from five integers in the application
 * arguments; any nonzero screenMode selects the wide path with its offscreen buffer and soft-label
 * image.
 */
package unnamed;

import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

import gmode.framework.GmApplication;

public final class GameScreen extends Screen implements ParamDefaults {

    // --- Rendering / Input ---
    private Painter renderer = new Painter();
    /**
     * Registered with setInput in the constructor and polled once per update.
     */
    private KeyHandler inputBuffer = new KeyHandler();

    // --- Resource / Audio ---
    private ResourceLoader resources;
    private SoundScheduler scheduler;

    // --- Core Game Objects ---
    private SceneStack scenes;
    private GameData gameData;

    // --- Graphics Engines ---
    private Wipe effects;
    private Mover mover;
    private DialogBox messageBox;

    // --- UI / Offscreen ---
    private Graphics offscreenGraphics;
    private Image offscreenImage;
    private Image labelImage;
    private Font font;

    // --- Field Variables ---
    private int displayWidth;
    private int displayHeight;
    private int gameWidth;
    private int exitTimer;
    private int frameCount;
    private boolean overlayVisible;

    // --- State Variables ---
    private int actionCode;
    private int secondaryAction;
    private int flags;
    private boolean paused;
    private boolean debugMode;
    private int layoutMode;
    private int screenMode;
    private int labelStyle;
    private int flipMode;

    // --- String Fields ---
    private String leftLabel;
    private String rightLabel;

    public GameScreen(GmApplication application) {
        super(application);

        // Initialize key handler with repeat delays
        inputBuffer.setFirstRepeatDelay(500);
        inputBuffer.setRepeatInterval(250);
        setInput(inputBuffer);

        resources = new ResourceLoader(this);

        // Parse configuration from app args
        screenMode = Integer.parseInt(application.getArg(9));
        gameWidth = Integer.parseInt(application.getArg(10));
        labelStyle = Integer.parseInt(application.getArg(11));
        layoutMode = Integer.parseInt(application.getArg(12));
        flipMode = Integer.parseInt(application.getArg(13));

        // Only wide mode allocates these images; otherwise they stay null, and render and
        // setSoftLabels touch them only on wide-mode paths.
        if (isWideMode()) {
            offscreenImage = Image.createImage(gameWidth, 240);
            offscreenGraphics = offscreenImage.getGraphics();
            // Two 40 by 20 cells: the left label at x 0 to 39 and the right at 40 to 79, written
            // by setSoftLabels and read by render.
            labelImage = Image.createImage(80, 20);
        }

        scenes = new SceneStack(this);
        // The stack is built before the other subsystems, so code run from push(0) cannot reach
        // gameData, scheduler, effects, mover or messageBox.
        scenes.push(0);

        gameData = new GameData(this);
        scheduler = new SoundScheduler(this);
        effects = new Wipe(this);
        mover = new Mover(this);
        messageBox = new DialogBox(this);

        exitTimer = 0;
        frameCount = 0;
        overlayVisible = false;
        paused = false;
        debugMode = false;

        setDisplaySize(240, 240);
        font = Font.getFont(1879049216);

        // Starting with empty strings gives render's equals checks non-null labels before
        // setSoftLabels is first called.
        leftLabel = "";
        rightLabel = "";
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    public final void onInit() {
        super.app.setScene(this);
        scenes.resumeTop();
    }

    /**
     * Each subsystem is released and its reference cleared, so a second call skips them instead of
     * releasing twice.
     */
    public final void destroy() {
        offscreenGraphics = null;
        offscreenImage = null;

        if (messageBox != null) {
            messageBox.dispose();
            messageBox = null;
        }
        if (mover != null) {
            mover.stop();
            mover = null;
        }
        if (effects != null) {
            effects.release();
            effects = null;
        }
        if (gameData != null) {
            gameData.dispose();
            gameData = null;
        }
        if (scheduler != null) {
            scheduler.release();
            scheduler = null;
        }
        if (resources != null) {
            resources.release();
            resources = null;
        }
    }

    // =========================================================================
    // Input Processing
    // =========================================================================

    public final void update() {
        inputBuffer.updateRepeat();

        // Read key event
        int rawEvent = inputBuffer.pollKey();

        // Both codes start each frame at -1, so a frame without an event, or without the matching
        // flag bit, reports -1.
        actionCode = -1;
        secondaryAction = -1;

        if (rawEvent != -1) {
            // Bit 31 of the polled value marks the primary action and bit 30 the secondary;
            // stripFlags recovers the key code, and one event can set both.
            if ((rawEvent & 0x80000000) != 0) {
                actionCode = KeyHandler.stripFlags(rawEvent);
            }
            if ((rawEvent & 0x40000000) != 0) {
                secondaryAction = KeyHandler.stripFlags(rawEvent);
            }
        }

        // flags holds bit n for each held key code n; the steps below rewrite it together with
        // actionCode.
        flags = inputBuffer.getKeyState();

        // Layout 1: remap direction keys and their keypad digits
        if (layoutMode == 1 && gameData.isVibrateOn()) {
            if (actionCode == 18 || actionCode == 6) {
                actionCode = 17;
            } else if (actionCode == 19 || actionCode == 8) {
                actionCode = 18;
            } else if (actionCode == 17 || actionCode == 2) {
                actionCode = 16;
            } else if (actionCode == 16 || actionCode == 4) {
                actionCode = 19;
            }

            // Remap held flags
            int mapped = 0;
            if ((flags & (1 << 18)) != 0) { flags &= ~(1 << 18); mapped |= (1 << 17); }
            if ((flags & (1 << 6)) != 0) { flags &= ~(1 << 6); mapped |= (1 << 17); }
            if ((flags & (1 << 19)) != 0) { flags &= ~(1 << 19); mapped |= (1 << 18); }
            if ((flags & (1 << 8)) != 0) { flags &= ~(1 << 8); mapped |= (1 << 18); }
            if ((flags & (1 << 17)) != 0) { flags &= ~(1 << 17); mapped |= (1 << 16); }
            if ((flags & (1 << 2)) != 0) { flags &= ~(1 << 2); mapped |= (1 << 16); }
            if ((flags & (1 << 16)) != 0) { flags &= ~(1 << 16); mapped |= (1 << 19); }
            if ((flags & (1 << 4)) != 0) { flags &= ~(1 << 4); mapped |= (1 << 19); }
            flags |= mapped;
        }

        // Map keypad digits onto the direction/select codes
        if (rawEvent != -1) {
            if (actionCode == 5) {
                actionCode = 20;
            } else if (actionCode == 2) {
                actionCode = 17;
            } else if (actionCode == 8) {
                actionCode = 19;
            } else if (actionCode == 4) {
                actionCode = 16;
            } else if (actionCode == 6) {
                actionCode = 18;
            }

            if (actionCode != -1) {
                flags |= (1 << actionCode);
            }
        }

        // A held digit also sets its matching direction or select bit while keeping its own, so
        // scenes can test either. After the layout-1 remap, bits 2, 4, 6 and 8 are already
        // cleared, so only 5 still has an effect there.
        if ((flags & (1 << 5)) != 0) {
            flags |= (1 << 20);
        }
        if ((flags & (1 << 2)) != 0) {
            flags |= (1 << 17);
        }
        if ((flags & (1 << 8)) != 0) {
            flags |= (1 << 19);
        }
        if ((flags & (1 << 4)) != 0) {
            flags |= (1 << 16);
        }
        if ((flags & (1 << 6)) != 0) {
            flags |= (1 << 18);
        }

        // Scenes receive the action code, secondary action and held flags; the message box
        // receives only the action code, and the wipe and mover advance without input.
        scenes.update(actionCode, secondaryAction, flags);
        messageBox.update(actionCode);
        effects.step();
        mover.update();

        // Counts down the vibrator pulse started by popStates; the vibrator goes off on the frame
        // the count reaches zero.
        if (exitTimer > 0) {
            exitTimer--;
            if (exitTimer == 0) {
                GmApplication.setLightOn(false);
            }
        }

        repaint();

        // Runs after every subsystem update, so slot requests queued during this frame are played
        // in it.
        scheduler.commit();

        frameCount++;
        // Forces a garbage collection on every 30th frame, for example frames 30, 60 and 90.
        if (frameCount % 30 == 0) {
            System.gc();
        }
    }

    // =========================================================================
    // Rendering
    // =========================================================================

    protected final void render(Graphics g) {
        // The whole canvas is filled with colour 0 first, so the margins around the game area are
        // cleared every frame.
        Painter.setColor(g, 0);
        renderer.fillRect(g, 0, 0, getWidth(), getHeight());

        Graphics target;

        // Drawing goes to the offscreen buffer only in two paused cases: screenMode 2 with
        // isVibrateOn, or screenMode 1 without it. The buffer is copied onto g near the end of
        // render.
        if (paused && screenMode == 2 && gameData.isVibrateOn()) {
            target = offscreenGraphics;
        } else if (paused && screenMode == 1 && !gameData.isVibrateOn()) {
            target = offscreenGraphics;
        } else {
            target = g;
        }

        renderer.setFont(target, font);

        ImageResource frame;

        // When debugMode, paused and wide mode all hold and getImages returns a frame, its image
        // is drawn three times along either side of the 240-pixel area, stepping by the image
        // height.
        if (debugMode && paused && isWideMode() && (frame = gameData.getImages()) != null) {
            int iw = frame.getImage().getWidth();
            int ih = frame.getImage().getHeight();

            // Subtraction binds tighter than shift, so gameWidth - 240 >> 1 is half of gameWidth -
            // 240, the left edge of a centred 240 area. For example, gameWidth 400 gives 80, and
            // adding 240 gives the right edge, 320.
            if (screenMode == 2) {
                for (int i = 0; i < 3; i++) {
                    if (gameData.isVibrateOn()) {
                        renderer.drawImageAligned(target, frame.getImage(),
                            gameWidth - 240 >> 1, i * ih,
                            2);
                        renderer.drawImageAt(target, frame.getImage(),
                            (gameWidth - 240 >> 1) + 240, i * ih,
                            3, 0);
                    } else {
                        renderer.drawImageAt(target, frame.getImage(),
                            i * ih, (getHeight() - 240 >> 1) - iw,
                            5, 0);
                        renderer.drawImageAt(target, frame.getImage(),
                            i * ih, (getHeight() - 240 >> 1) + 240,
                            4, 0);
                    }
                }
            } else if (screenMode == 1) {
                for (int i = 0; i < 3; i++) {
                    if (gameData.isVibrateOn()) {
                        renderer.drawImageAligned(target, frame.getImage(),
                            getWidth() - 240 >> 1, i * ih,
                            2);
                        renderer.drawImageAt(target, frame.getImage(),
                            (getWidth() - 240 >> 1) + 240, i * ih,
                            1, 0);
                    } else {
                        renderer.drawImageAligned(target, frame.getImage(),
                            gameWidth - 240 >> 1, i * ih,
                            2);
                        renderer.drawImageAt(target, frame.getImage(),
                            (gameWidth - 240 >> 1) + 240, i * ih,
                            3, 0);
                    }
                }
            }
        }

        // With the overlay on, scenes are shifted to the game area's corner and clipped to the
        // display size; without it, offset and clip are left as they are.
        if (overlayVisible) {
            renderer.setOffset(computeOffsetX(), computeOffsetY());
            renderer.setClip(target, 0, 0, displayWidth, displayHeight);
        }

        Painter.setColor(target, 0);
        renderer.fillRect(target, 0, 0, displayWidth, displayHeight);

        scenes.draw(target, renderer);

        // The wipe gets its own horizontal offset: 0 when wide, paused and isVibrateOn. Otherwise
        // it is the centring margin of gameWidth for wide modes other than 2, and of the canvas
        // width in all other cases. Its clip is gameWidth wide when isVibrateOn, else 240.
        if (overlayVisible) {
            renderer.setOffset(
                isWideMode()
                    ? (screenMode == 2
                        ? (paused && gameData.isVibrateOn()
                            ? 0 : getWidth() - 240 >> 1)
                        : (paused && gameData.isVibrateOn()
                            ? 0 : gameWidth - 240 >> 1))
                    : getWidth() - 240 >> 1,
                computeOffsetY());
            renderer.setClip(target, 0, 0,
                gameData.isVibrateOn() ? gameWidth : 240,
                240);
        }

        effects.draw(target, renderer);

        // Mover and message box return to the scene offset and clip so they line up with the
        // scenes rather than the wipe.
        if (overlayVisible) {
            renderer.setOffset(computeOffsetX(), computeOffsetY());
            renderer.setClip(target, 0, 0, displayWidth, displayHeight);
        }

        mover.draw(target, renderer);
        messageBox.draw(target, renderer);

        // Resets the offset and widens the clip to the whole target (gameWidth by 240 for the
        // offscreen buffer), so later drawing is not cut to the game area.
        if (overlayVisible) {
            renderer.setOffset(0, 0);
            if (paused && screenMode == 2 && gameData.isVibrateOn()) {
                renderer.setClip(target, 0, 0, gameWidth, 240);
            } else if (paused && screenMode == 1 && !gameData.isVibrateOn()) {
                renderer.setClip(target, 0, 0, gameWidth, 240);
            } else {
                renderer.setClip(target, 0, 0, getWidth(), getHeight());
            }
        }

        // Copies the offscreen buffer onto the canvas in the same two paused cases that chose it
        // as target, passing 5 to drawImageAt when labelStyle is 1 and 4 otherwise. The y position
        // centres a span of gameWidth pixels within the canvas height.
        if (paused) {
            if (screenMode == 2 && gameData.isVibrateOn()) {
                renderer.drawImageAt(g, offscreenImage,
                    getWidth() - 240 >> 1,
                    getHeight() - gameWidth >> 1,
                    labelStyle == 1 ? 5 : 4,
                    0);
            } else if (screenMode == 1 && !gameData.isVibrateOn()) {
                renderer.drawImageAt(g, offscreenImage,
                    gameWidth - 240 >> 1,
                    getHeight() - gameWidth >> 1,
                    labelStyle == 1 ? 5 : 4,
                    0);
            }
        }

        Graphics gLocal = g;
        GameScreen ctx = this;

        // Soft-key labels are drawn straight onto g from the two cells of labelImage. Position,
        // anchor and flip are chosen by screenMode, pause state, isVibrateOn, labelStyle and
        // flipMode. A wide screenMode other than 1 or 2 leaves them all at 0.
        if (isWideMode()) {
            int lx = 0, ly = 0, lAnchor = 0, lFlip = 0;
            int rx = 0, ry = 0, rAnchor = 0, rFlip = 0;

            if (ctx.screenMode == 2) {
                if (ctx.paused && ctx.gameData.isVibrateOn()) {
                    if (ctx.labelStyle == 1) {
                        lx = 0;
                        ly = 0;
                        lAnchor = 5;
                        lFlip = 0;
                    } else {
                        lx = ctx.getWidth() - 20;
                        ly = ctx.getHeight() - 40;
                        lAnchor = 4;
                        lFlip = 0;
                    }
                    if (ctx.flipMode == 1) {
                        if (ctx.labelStyle == 1) {
                            rx = 0;
                            ry = ctx.getHeight() - 40;
                            rAnchor = 5;
                            rFlip = 0;
                        } else {
                            rx = ctx.getWidth() - 20;
                            ry = 0;
                            rAnchor = 4;
                            rFlip = 0;
                        }
                    } else {
                        if (ctx.labelStyle == 1) {
                            rx = ctx.getWidth() - 20;
                            ry = 0;
                            rAnchor = 5;
                            rFlip = 0;
                        } else {
                            rx = 0;
                            ry = ctx.getHeight() - 40;
                            rAnchor = 4;
                            rFlip = 0;
                        }
                    }
                } else {
                    // Both labels sit 5 pixels below the centred 240-high area: with canvas height
                    // 320 the margin is 40, so ly is 320 - 40 + 5 = 285. The right label starts at
                    // the canvas's right edge with flip 2.
                    lx = 0;
                    ly = ctx.getHeight() - (ctx.getHeight() - 240 >> 1) + 5;
                    lAnchor = 0;
                    lFlip = 0;
                    rx = ctx.getWidth();
                    ry = ctx.getHeight() - (ctx.getHeight() - 240 >> 1) + 5;
                    rAnchor = 0;
                    rFlip = 2;
                }
            } else if (ctx.screenMode == 1) {
                if (ctx.paused && ctx.gameData.isVibrateOn()) {
                    lx = 0;
                    ly = ctx.getHeight();
                    lAnchor = 0;
                    lFlip = 1;
                    if (ctx.flipMode == 1) {
                        rx = ctx.getWidth();
                        ry = ctx.getHeight();
                        rAnchor = 0;
                        rFlip = 3;
                    } else {
                        rx = 0;
                        ry = 0;
                        rAnchor = 0;
                        rFlip = 0;
                    }
                } else {
                    if (ctx.labelStyle == 1) {
                        // With gameWidth 400 the margin is 80, so lx is 80 - 20 - 5 = 55, just
                        // left of the game area; the other style places the label 5 pixels past
                        // the canvas width minus that margin.
                        lx = (ctx.gameWidth - 240 >> 1) - 20 - 5;
                        ly = 0;
                        lAnchor = 5;
                        lFlip = 0;
                    } else {
                        lx = ctx.getWidth() - (ctx.gameWidth - 240 >> 1) + 5;
                        ly = ctx.getHeight() - 40;
                        lAnchor = 4;
                        lFlip = 0;
                    }
                    if (ctx.labelStyle == 1) {
                        rx = (ctx.gameWidth - 240 >> 1) - 20 - 5;
                        ry = ctx.getHeight() - 40;
                        rAnchor = 5;
                        rFlip = 0;
                    } else {
                        rx = ctx.getWidth() - (ctx.gameWidth - 240 >> 1) + 5;
                        ry = 0;
                        rAnchor = 4;
                        rFlip = 0;
                    }
                }
            }

            // An empty label is skipped, so passing "" for one side hides only that side.
            if (!ctx.leftLabel.equals("")) {
                ctx.renderer.drawImageFlipped(gLocal, ctx.labelImage,
                    0, 0, 40, 20, lAnchor, lx, ly, lFlip);
            }
            if (!ctx.rightLabel.equals("")) {
                ctx.renderer.drawImageFlipped(gLocal, ctx.labelImage,
                    40, 0, 40, 20, rAnchor, rx, ry, rFlip);
            }
        }
    }

    // =========================================================================
    // Public API / Getters / Setters
    // =========================================================================

    public final void setSoftLabels(String left, String right) {
        // Both arguments must be non-null, since render calls equals on them in wide mode.
        leftLabel = left;
        rightLabel = right;

        // In wide mode both labels are rendered once into labelImage, each framed and centred in
        // its cell at (20, 10) and (60, 10), and the superclass is not called; otherwise the
        // superclass handles them.
        if (isWideMode()) {
            Graphics g = labelImage.getGraphics();
            Drawing.drawFramedRect(g, renderer, 0, 0, 40, 20);
            Painter.setColor(g, 0xFFFFFF);
            renderer.drawText(g, leftLabel, 20, 10, 12);
            Drawing.drawFramedRect(g, renderer, 40, 0, 40, 20);
            Painter.setColor(g, 0xFFFFFF);
            renderer.drawText(g, rightLabel, 60, 10, 12);
        } else {
            super.setSoftLabels(left, right);
        }
    }

    public final int getDisplayWidth() { return displayWidth; }
    public final int getDisplayHeight() { return displayHeight; }
    public final int getGameWidth() { return gameWidth; }

    /**
     * In wide mode it is gameWidth when isVibrateOn; otherwise it is the canvas width for
     * screenMode 2 and 240 for other wide modes. When not wide, it is the canvas width.
     */
    public final int getViewWidth() {
        if (isWideMode()) {
            if (screenMode == 2) {
                return gameData.isVibrateOn() ? gameWidth : getWidth();
            } else {
                return gameData.isVibrateOn() ? gameWidth : 240;
            }
        }
        return getWidth();
    }

    public final void setDisplaySize(int w, int h) {
        this.displayWidth = w;
        this.displayHeight = 240;
    }

    /**
     * Left edge of the scene area, normally the margin that centres 240 pixels: (320 - 240) >> 1 =
     * 40 on a 320-wide canvas. When wide, paused and isVibrateOn, it instead centres displayWidth
     * within gameWidth for screenMode 2, or within the canvas for other wide modes.
     */
    private int computeOffsetX() {
        if (isWideMode()) {
            if (screenMode == 2) {
                return (paused && gameData.isVibrateOn())
                    ? (gameWidth - displayWidth >> 1)
                    : (getWidth() - 240 >> 1);
            } else {
                return (paused && gameData.isVibrateOn())
                    ? (getWidth() - displayWidth >> 1)
                    : (gameWidth - 240 >> 1);
            }
        }
        return getWidth() - 240 >> 1;
    }

    /**
     * Top edge of the scene area. In wide screenMode 2 it is 0 when paused with isVibrateOn and
     * the centring margin otherwise; other wide modes do the reverse, and non-wide mode always
     * uses the margin.
     */
    private int computeOffsetY() {
        if (isWideMode()) {
            if (screenMode == 2) {
                return (paused && gameData.isVibrateOn()) ? 0 : (getHeight() - 240 >> 1);
            } else {
                return (paused && gameData.isVibrateOn()) ? (getHeight() - 240 >> 1) : 0;
            }
        }
        return getHeight() - 240 >> 1;
    }

    /**
     * The argument is not used. When isSoundOn is set, this turns the vibrator on for 5 frames,
     * counted down in update.
     */
    public final void popStates(int h) {
        if (!gameData.isSoundOn()) {
            return;
        }
        exitTimer = 5;
        GmApplication.setLightOn(true);
    }

    public final ResourceLoader getResources() { return resources; }

    public final GameData getGameData() { return gameData; }

    public final SoundScheduler getScheduler() { return scheduler; }

    public final Wipe getEffects() { return effects; }

    public final Mover getMover() { return mover; }

    public final DialogBox getMessageBox() { return messageBox; }

    /**
     * Any nonzero screenMode counts as wide, not only 1 and 2.
     */
    public final boolean isWideMode() {
        return screenMode != 0;
    }

    /** Always enables the overlay; the argument is ignored. */
    public final void setOverlayVisible(boolean v) {
        overlayVisible = true;
    }

    /** Always sets the paused state; the argument is ignored. */
    public final void setPaused(boolean v) { paused = true; }

    /**
     * Takes effect in render only together with paused and wide mode.
     */
    public final void setDebugMode(boolean b) {
        this.debugMode = b;
    }

    public final Font getFont() { return font; }
}
