/*
 * Plays an intro and then a menu, as a state machine stepped by update. State 0 loads all three
 * AnimationPlayers synchronously, prepares the movers and sets a launch position and velocity. An
 * optional choice dialog may run next, then applyFall moves the character each update until it
 * reaches the ground line. After landing, states 6–7 slide it right with a short bounce, states
 * 8–9 slide the movers in, and states 10 onward handle menu keys, an exit dialog and a launch
 * attempt. posFixed, savedPos and jumpTimer are shared by update, applyFall and draw.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

import gmode.framework.GmApplication;

/**
 * Scene in which the character falls in and lands, followed by a menu.
 *
 * <p>Optionally shows a prompt first and uses two extra movers.</p>
 */
public final class PlayScene extends BaseScene implements ParamDefaults {

    /// Image resources
    /** Background image bank. */
    private ImageResource bgBank;
    /** UI image bank. */
    private ImageResource titleBank;
    /** Character image bank. */
    private ImageResource tileBank;
    /** Effect image bank. */
    private ImageResource effectBank;
    /** Game text data. */
    private TextData textTable;

    /// Animation resources
    private AnimationPlayer spriteA;
    /**
     * spriteB and spriteC load the same "eg4"/"es4" data. spriteB follows the character, while
     * spriteC stays at savedPos.
     */
    private AnimationPlayer spriteB;
    private AnimationPlayer spriteC;

    /** Mover instances (A, B, C). */
    private Mover gaugeA;
    /**
     * gaugeB and gaugeC are only started, moved, updated and drawn when useExtraSprites is true.
     */
    private Mover gaugeB;
    private Mover gaugeC;

    /** Current position in fixed-point (12 fractional bits). */
    private long[] posFixed;
    /** Landing position in fixed-point, where the third animation is drawn. */
    private long[] savedPos;
    /** Velocity in fixed-point per frame. */
    private long[] velocity;
    /** Landing bounce phase (0 = none, 1 = easing out to 6, 2 = returning to 0). */
    private int jumpPhase;
    /** Vertical offset in pixels. */
    private int jumpTimer;

    /**
     * Incremented at the end of every update and once more in state 11, so it grows by two per
     * update there. It drives the blink in draw.
     */
    private int frameCount;
    /** True = the two extra movers are used. */
    private boolean useExtraSprites;

    public PlayScene(SceneStack stack) {
        super(stack);
    }

    /**
     * Loads the four image banks and the text, creates the players with the same names and counts
     * that LoadingScene preloads, and reads useExtraSprites from level. The players' data is not
     * loaded until state 0.
     */
    public final void reset() {
        super.reset();
        context.setOverlayVisible(true);
        context.setPaused(true); context.setDebugMode(true);
        app.setFrameInterval(60);
        ResourceLoader hud = context.getResources();
        bgBank = hud.loadImage("i", 1, 0);
        titleBank = hud.loadImage("i", 0, 0);
        tileBank = hud.loadImage("c", 0, 0);
        effectBank = hud.loadImage("e", 4, 0);
        textTable = hud.loadText("t");
        spriteA = new AnimationPlayer(context, "cg0", "cs0", 37);
        spriteB = new AnimationPlayer(context, "eg4",
                "es4", ParamDefaults.DEFAULTS[4]);
        spriteC = new AnimationPlayer(context, "eg4",
                "es4", ParamDefaults.DEFAULTS[4]);
        gaugeA = new Mover(context);
        gaugeB = new Mover(context);
        gaugeC = new Mover(context);
        posFixed = new long[2];
        savedPos = new long[2];
        velocity = new long[2];
        jumpPhase = 0;
        useExtraSprites = level.isBonusUnlocked();
    }

    /**
     * Each field is checked for null before release and set to null afterwards, so a second
     * dispose does nothing.
     */
    public final void dispose() {
        super.dispose();
        posFixed = null;
        savedPos = null;
        velocity = null;
        if (textTable != null) { textTable.release(); textTable = null; }
        if (gaugeC != null) { gaugeC.stop(); gaugeC = null; }
        if (gaugeB != null) { gaugeB.stop(); gaugeB = null; }
        if (gaugeA != null) { gaugeA.stop(); gaugeA = null; }
        if (bgBank != null) { bgBank.release(); bgBank = null; }
        if (titleBank != null) { titleBank.release(); titleBank = null; }
        if (tileBank != null) { tileBank.release(); tileBank = null; }
        if (effectBank != null) { effectBank.release(); effectBank = null; }
        if (spriteA != null) { spriteA.release(); spriteA = null; }
        if (spriteB != null) { spriteB.release(); spriteB = null; }
        if (spriteC != null) { spriteC.release(); spriteC = null; }
    }

    public final void update(int key, int released, int held) {
        super.update(key, released, held);
        // Any key during the fall or slide (states 5–7) skips straight to state 8, where the
        // character snaps to its final x.
        if (key != -1 && currentState >= 5 && currentState < 8) { setNextState(8, true); return; }
        DialogBox hud = context.getMessageBox();
        switch (currentState) {
        case 0: {
            setSoftLabels(0, 0);
            while (!spriteA.advanceLoad()) ;
            while (!spriteB.advanceLoad()) ;
            while (!spriteC.advanceLoad()) ;
            gaugeA.begin(4, "cg2", "cs2", 1);
            gaugeA.sendInput(0);
            if (useExtraSprites) {
                gaugeB.begin(1, "cg3", "cs3", 2);
                gaugeB.sendInput(0);
                gaugeC.begin(1, "cg3", "cs3", 2);
                gaugeC.sendInput(1);
            }
            // The mover started during loading is switched off while this scene runs.
            context.getMover().setActive(false);
            // Track 29 repeats forever in the forward direction.
            spriteA.playTrack(29, false);
            // Start at x = -25 px and y = 70 px (value >> 12). The velocity is +8 px in x and -12
            // px in y per update.
            posFixed[0] = -102400L;
            posFixed[1] = 286720L;
            velocity[0] = 32768L;
            velocity[1] = -49152L;
            context.getEffects().setMode(0);
            input.requestSlot(0);
            // The choice prompt only runs in wide mode when level reports ready; otherwise the
            // fall starts at once.
            if (context.isWideMode() && level.isReady()) {
                setNextState(1, true);
            } else {
                setNextState(5, true);
            }
            // Applies one fall step in this same update, whichever state comes next.
            applyFall();
            break;
        }
        case 1: {
            hud.showChoice(textTable.getLine(3), 1, tileBank);
            setNextState(2, true);
        }
        case 2: {
            if (hud.getPhase() == 0) { setNextState(3, true); }
            break;
        }
        case 3: {
            setNextState(4, true);
        }
        case 4: {
            // Key 20 confirms the choice. Choice 0 turns vibration on and any other choice turns
            // it off, then the setting is saved and the fall begins.
            if (key == 20) {
                input.queueSlot(9);
                if (hud.getChoice() == 0) { level.setVibrateOn(true); }
                else { level.setVibrateOn(false); }
                hud.hide();
                level.saveSettings();
                setNextState(5, true);
            }
            break;
        }
        case 5: {
            applyFall();
            break;
        }
        case 6: {
            // spriteC plays track 1 once and does not hold the last frame, so when it ends its
            // track becomes -1 and drawAt draws nothing. savedPos fixes the spot where it is
            // drawn.
            spriteA.playTrack(13, false);
            spriteB.playTrack(4, false);
            spriteC.setTrack(1, 1, false, false);
            savedPos[0] = posFixed[0];
            savedPos[1] = posFixed[1];
            setNextState(7, true);
        }
        case 7: {
            // Moves 8 px right per update.
            posFixed[0] = posFixed[0] + 32768L;
            if (jumpPhase == 1) {
                byte delta = 6;
                // Bounce, starting from jumpTimer = 3 set in applyFall. The first step is
                // (6-3)*80/100 = 2, giving 5. The next step is (6-5)*80/100 = 0, so the value
                // clamps to 6 and phase 2 starts. Phase 2 then lowers the value by 1 per update
                // until it reaches 0.
                int step = ((delta - jumpTimer) * 80) / 100;
                jumpTimer = jumpTimer + step;
                if (step == 0 || jumpTimer >= delta) {
                    jumpTimer = delta;
                    jumpPhase = 2;
                }
            } else if (jumpPhase == 2) {
                if (jumpTimer <= 0) {
                    jumpTimer = 0;
                    jumpPhase = 0;
                } else {
                    jumpTimer--;
                }
            }
            spriteA.stepFrame();
            spriteB.stepFrame();
            spriteC.stepFrame();
            // Ends the slide once x reaches 60 px plus delay (245760 >> 12 = 60).
            if (posFixed[0] >= (245760 + (super.delay << 12))) {
                setNextState(8, true);
            }
            break;
        }
        case 8: {
            // Snaps x to the end point, which matters when state 8 was reached by a key skip.
            // reset sets spriteC's track to -1, so it is no longer drawn.
            posFixed[0] = 245760 + (super.delay << 12);
            spriteC.reset();
            gaugeA.moveTo(240, super.limit, 130, super.limit, true);
            if (useExtraSprites) {
                gaugeB.moveTo(-60, super.limit - 5, 10, super.limit - 5, true);
                gaugeC.moveTo(90, super.limit + 80, 90, super.limit - 70, true);
            }
            setNextState(9, true);
        }
        case 9: {
            gaugeA.update();
            if (useExtraSprites) { gaugeB.update(); gaugeC.update(); }
            // Only gaugeA's phase decides when the slide-in is over; the extra movers are not
            // waited for.
            if (gaugeA.getPhase() == 2) {
                frameCount = 0;
                setNextState(10, true);
            }
            break;
        }
        case 10: {
            hud.hide();
            setSoftLabels(1, 2);
            setNextState(11, false);
        }
        case 11: {
            // Key 20 clears the stack and pushes scene 3. Key 21 opens the exit dialog and key 22
            // goes to state 16.
            if (key == 20) { input.queueSlot(9); parent.clearAll(); parent.push(3); }
            else if (key == 21) { input.queueSlot(9); setNextState(12, false); }
            else if (key == 22) { input.queueSlot(9); setNextState(16, false); }
            frameCount++;
            break;
        }
        case 12: {
            setSoftLabels(0, 0);
            hud.showChoice(textTable.getLine(0), 1, tileBank);
            setNextState(13, false);
        }
        case 13: {
            if (hud.getPhase() == 0) { setNextState(14, false); }
            break;
        }
        case 14: {
            setSoftLabels(4, 0);
            setNextState(15, false);
        }
        case 15: {
            if (key == 20) {
                // Choice 0 stops the app. Any other choice, or key 21, plays slot 10 and calls
                // popStates(5).
                if (hud.getChoice() == 0) { app.stopRunning(); }
                else { input.queueSlot(10); popStates(5); }
            } else if (key == 21) { input.queueSlot(10); popStates(5); }
            break;
        }
        case 16: {
            // A ConnectScreen is created with app argument 7 and initialised, popStates(1) is
            // called, and control falls into the wait of state 17.
            new ConnectScreen(context, app, app.getArg(7)).onInit();
            popStates(1);
        }
        case 17: {
            if (hud.getPhase() == 0) { setNextState(18, false); }
            break;
        }
        case 18: {
            setSoftLabels(4, 3);
            setNextState(19, false);
        }
        case 19: {
            if (key == 21) { input.queueSlot(10); popStates(5); }
            else if (key == 22) {
                try { GmApplication.launchApp(app.getArg(7)); popStates(5); }
                catch (Throwable e) { setNextState(20, false); }
            }
            break;
        }
        case 20: {
            setSoftLabels(0, 0);
            hud.showText(textTable.getLine(2));
            setNextState(21, false);
        }
        case 21: {
            if (hud.getPhase() == 0) { setNextState(22, false); }
            break;
        }
        case 22: {
            setSoftLabels(0, 0);
            setNextState(23, false);
        }
        case 23: {
            // Any key dismisses the message.
            if (key != -1) { input.queueSlot(10); popStates(9); }
            break;
        }
        default:
            break;
        }
        frameCount++;
    }

    /** Applies gravity to the velocity, moves, and lands on the ground line. */
    private void applyFall() {
        // Each update, x velocity drops by 256 (1/16 px) and y velocity grows by 8192 (2 px),
        // capped at 57344 (14 px). On the first call, y velocity goes from -12 px to -10 px.
        velocity[0] = velocity[0] - 256L;
        velocity[1] = velocity[1] + 8192L;
        if (velocity[1] > 57344L) { velocity[1] = 57344L; }
        posFixed[0] = posFixed[0] + velocity[0];
        posFixed[1] = posFixed[1] + velocity[1];
        spriteA.stepFrame();
        spriteB.stepFrame();
        // The ground line is limit minus map byte (40,3) plus 2 px. On reaching it, y is clamped
        // there and the bounce starts with phase 1 and timer 3.
        if ((posFixed[1] >> 12) >= super.limit - level.getMapByte(40, 3) + 2) {
            posFixed[1] = (super.limit - level.getMapByte(40, 3) + 2) << 12;
            jumpPhase = 1;
            jumpTimer = 3;
            setNextState(6, true);
        }
    }

    public final void draw(Graphics g, Painter painter) {
        // Drawing order, back to front: background, movers (state 8 and later), the title image
        // centred on half of delay, the three sprites, the blinking image, and the bottom bar.
        Drawing.drawFrame(g, painter, context, bgBank, null, 0);
        if (currentState >= 8) {
            if (useExtraSprites) { gaugeB.draw(g, painter); gaugeC.draw(g, painter); }
            gaugeA.draw(g, painter);
        }
        painter.drawImageFlipped(g, titleBank.getImage(),
                level.getMapByte(36, 0), level.getMapByte(36, 1),
                level.getMapByte(36, 2), level.getMapByte(36, 3),
                0, super.delay >> 1, 3, 4);
        // Fixed-point positions are turned into whole pixels with >> 12. jumpTimer shifts only the
        // two sprites that follow the character.
        spriteA.drawAt(g, painter, tileBank, (int) (posFixed[0] >> 12), (int) (posFixed[1] >> 12) + jumpTimer);
        spriteB.drawAt(g, painter, effectBank, (int) (posFixed[0] >> 12), (int) (posFixed[1] >> 12) + jumpTimer);
        spriteC.drawAt(g, painter, effectBank, (int) (savedPos[0] >> 12), (int) (savedPos[1] >> 12));
        if (currentState >= 10) {
            // Every 10 counts of frameCount, the source y moves down by the image height given in
            // map byte (37,3), which switches the drawn frame.
            painter.drawImageFlipped(g, titleBank.getImage(),
                    level.getMapByte(37, 0),
                    level.getMapByte(37, 1) + ((frameCount % 20) / 10 == 0 ? 0 : level.getMapByte(37, 3)),
                    level.getMapByte(37, 2), level.getMapByte(37, 3),
                    0, 10, 118, 0);
        }
        Painter.setColor(g, 0x0100FE);
        // Fills a 17 px band ending at limit, as wide as delay, and draws map byte 38's image
        // centred on it.
        painter.fillRect(g, 0, super.limit - 17, super.delay, 17);
        painter.drawImageFlipped(g, titleBank.getImage(),
                level.getMapByte(38, 0), level.getMapByte(38, 1),
                level.getMapByte(38, 2), level.getMapByte(38, 3),
                0, super.delay >> 1, super.limit - 9, 12);
    }
}
