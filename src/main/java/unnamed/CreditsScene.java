/*
 * Shows text lines scrolling upward over a background while two character animations cross the
 * screen, and turns key sequences typed during the scroll into short actions. reset loads the
 * images, text and animations and builds one matcher and one cooldown per row of ROW_PATTERNS, so
 * it must run before update or draw. Each update runs one or more states of the machine, with
 * several states falling through into the next in the same call, then counts down the lane
 * cooldowns and updates the three shot movers. draw reads the same fields (spawnY, stageRows,
 * scrollOffset, bonusReady, the shots) to render the frame. dispose releases the resources and
 * nulls each field.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

/**
 * Scene that scrolls lines of text upward above two animated characters and
 * reacts to key sequences.
 *
 * <p>State machine:</p>
 * <ul>
 *   <li>0 - asset preload, set up the movers</li>
 *   <li>1 - wait for the screen effect</li>
 *   <li>2 - place the text</li>
 *   <li>3 - scroll the text (sequences 0..7)</li>
 *   <li>4 - text has reached its end position</li>
 *   <li>5 - after the text (sequences 0..8)</li>
 *   <li>6 - wind-down</li>
 *   <li>7 - transition out</li>
 *   <li>8 - set stage data 0/10, unlock bonus, save</li>
 *   <li>9 - wait for the message</li>
 *   <li>10 - message shown</li>
 *   <li>11 - wait for key 20</li>
 * </ul>
 */
public final class CreditsScene extends BaseScene
        implements StageTables, ParamDefaults {

    // --- visuals ---
    private ImageResource scrollLayer;     // background image
    private ImageResource bgLayer;         // image of the first character
    private ImageResource cloudLayer;      // image of the second character

    // --- animated characters ---
    private AnimationPlayer playerSprite;
    private AnimationPlayer enemySprite;

    // --- text-scroll state ---
    private TextData stageMap;   // scrolled text lines
    private TextData stageTiles;   // message text
    private int scrollOffset;     // x position of the characters
    private int spawnY;     // y position of the first text line
    private int stageRows;     // number of text lines
    private int flashTimer;     // countdown after the text has finished

    // --- key sequences that trigger the lane actions ---
    private static final int[][] ROW_PATTERNS = {
        { 16, 16, 16 },
        { 16, 18, 16 },
        { 16, 17, 18, 19 },
        { 17, 19, 16, 18 },
        { 19, 19, 19, 17 },
        { 18, 16, 18 },
        { 19, 18, 19 },
        { 18, 16, 16, 18 },
        { 18, 16, 19, 18 },
    };
    /**
     * One matcher per row of ROW_PATTERNS, with the same index as the cases in handleLanes and the
     * countdown loop in update.
     */
    private KeySequenceMatcher[] laneGuards;
    /**
     * Ticks left for each lane's action; when a positive count reaches zero, update hides the
     * mover tied to lanes 0, 1, 2, 4 and 7, while the other lanes have no expiry action.
     */
    private int[] laneCooldowns;

    // --- shot entities ---
    private Mover leftShot;
    private Mover centerShot;
    private Mover rightShot;

    private int weaponIndex;      // index 0..6
    private int shipTypeIndex;    // index 9..22

    // --- bonus-unlocked flag ---
    private boolean bonusReady;

    public CreditsScene(SceneStack parent) {
        super(parent);
        // The display size is fixed at 240 by 240 here, before reset runs.
        this.context.setDisplaySize(240, 240);
    }

    public void reset() {
        super.reset();

        ResourceLoader cache = this.context.getResources();
        scrollLayer = cache.loadImage("i", 1, 0);
        bgLayer     = cache.loadImage("c",     0, 0);
        cloudLayer            = cache.loadImage("e",           4, 0);

        playerSprite = new AnimationPlayer(this.context, "cg0", "cs0", 37);
        // DEFAULTS[4] is 11, the only entry of ParamDefaults used here.
        enemySprite = new AnimationPlayer(this.context, "eg4", "es4", DEFAULTS[4]);

        stageMap = cache.loadText("e");
        stageTiles = cache.loadText("u");

        // Starts at the same value that scrollStage wraps back to.
        scrollOffset = -20;
        stageRows     = stageMap.getLineCount();
        bonusReady = false;

        // With the bonus already unlocked, the last 13 text lines are never drawn, and bonusReady
        // starts true, so the three lines before them show from the start.
        if (this.level.isBonusUnlocked()) {
            stageRows -= 13;
            bonusReady = true;
        }

        flashTimer = 0;

        laneGuards = new KeySequenceMatcher[ROW_PATTERNS.length];
        laneCooldowns = new int[ROW_PATTERNS.length];
        for (int i = 0; i < laneGuards.length; i++) {
            laneGuards[i] = new KeySequenceMatcher(ROW_PATTERNS[i]);
            laneCooldowns[i] = 0;
        }

        leftShot    = new Mover(this.context);
        centerShot  = new Mover(this.context);
        rightShot   = new Mover(this.context);

        // Starts at the top of the 0..6 cycle, so the first sequence 5 match wraps it to 0.
        weaponIndex      = 6;
        // Starts at the bottom of its 9..22 range; sequence 6 queues the current value before
        // advancing it.
        shipTypeIndex    = 9;
    }

    public void dispose() {
        super.dispose();
        // Each field is checked for null before release, so dispose does not fail on fields that
        // reset never set or that an earlier dispose already cleared.
        if (rightShot    != null) { rightShot.stop();    rightShot    = null; }
        if (centerShot  != null) { centerShot.stop();   centerShot  = null; }
        if (leftShot     != null) { leftShot.stop();     leftShot     = null; }

        if (laneGuards != null) {
            for (int i = 0; i < laneGuards.length; i++) {
                if (laneGuards[i] != null) {
                    laneGuards[i].release();
                    laneGuards[i] = null;
                }
            }
            laneGuards = null;
        }
        if (stageTiles != null) { stageTiles.release(); stageTiles = null; }
        if (stageMap != null) { stageMap.release(); stageMap = null; }
        if (scrollLayer != null) { scrollLayer.release(); scrollLayer = null; }
        if (bgLayer != null) { bgLayer.release(); bgLayer = null; }
        if (cloudLayer != null) { cloudLayer.release(); cloudLayer = null; }
        if (playerSprite != null) { playerSprite.release(); playerSprite = null; }
        if (enemySprite != null) { enemySprite.release(); enemySprite = null; }
        laneCooldowns = null;
    }

    public void update(int key, int released, int held) {
        super.update(key, released, held);
        Mover sprites = this.context.getMover();
        DialogBox scoreboard = this.context.getMessageBox();

        switch (this.currentState) {

            case 0: // preload
                setSoftLabels(0, 0);
                // Busy-waits until each animation reports its load finished, so this update call
                // blocks until then.
                while (!playerSprite.advanceLoad()) {}
                while (!enemySprite.advanceLoad()) {}
                playerSprite.playTrack(13, false);
                enemySprite.playTrack(4, false);

                // Shots: left = cs2, center = cs3, right = cs3
                leftShot.begin(4, "cg2", "cs2", 1); leftShot.sendInput(0);
                centerShot.begin(1, "cg3", "cs3", 2); centerShot.sendInput(0);
                rightShot.begin(1, "cg3", "cs3", 2); rightShot.sendInput(1);

                this.context.getEffects().setMode(2);
                // Requests the current weaponIndex, which sequence 5 later advances and requests
                // again.
                this.input.requestSlot(weaponIndex);
                setNextState(1, true);
                // falls through

            case 1: // wait for the screen effect
                // Leaves state 1 only once the effects report mode 0, after setMode(2) in state 0.
                if (this.context.getEffects().getMode() == 0) {
                    setNextState(2, true);
                }
                break;

            case 2: // place the text
                setSoftLabels(0, 7);
                // The text starts 150 pixels down, the height of the clip used when drawing it.
                spawnY = 150;
                setNextState(3, true);
                // falls through

            case 3: // scroll the text, sequences 0..7
                playShotSound(held);
                scrollStage();
                // Passing length minus 1 keeps sequence 8, the unlock sequence, out of reach while
                // the text scrolls.
                handleLanes(key, 0, laneGuards.length - 1);
                // When advanceSpawn reports the end position, that takes priority over key 22 in
                // the same call.
                if (advanceSpawn()) {
                    setNextState(4, true);
                } else if (key == 22) {
                    // Key 22 skips the rest of the scroll: it queues slot 9 and goes straight to
                    // the wind-down.
                    this.input.queueSlot(9);
                    setNextState(6, true);
                }
                break;

            case 4: // text finished
                // The countdown at the end of update lowers this to 49 in the same call, so state
                // 5 cannot end on its own for about 50 updates.
                flashTimer = 50;
                // From here draw also shows the last three counted text lines, which it skipped
                // until now.
                bonusReady = true;
                setNextState(5, true);
                // falls through

            case 5: // sequences 0..8
                playShotSound(held);
                scrollStage();
                // Unlike state 3, the full length lets sequence 8 match.
                handleLanes(key, 0, laneGuards.length);
                // Stays while the timer runs or the bonus is locked, unless key 20 or 22 is
                // pressed; for example with the bonus unlocked and no keys, it moves to state 6
                // once flashTimer has counted down from 50 to 0.
                if ((flashTimer != 0 || !this.level.isBonusUnlocked())
                        && key != 20 && key != 22) {
                    // stay
                } else {
                    setNextState(6, true);
                }
                break;

            case 6: // wrap-up
                setSoftLabels(0, 0);
                playerSprite.playTrack(13, false);
                this.context.getEffects().setMode(3);
                for (int i = 0; i < laneGuards.length; i++) {
                    // Zeroing the counts directly means the countdown loop sees no positive count
                    // and runs no expiry actions afterwards.
                    laneCooldowns[i] = 0;
                }
                scoreboard.hide();
                // The context's shared mover, used by sequences 1 and 7, is hidden along with the
                // three shots.
                sprites.setActive(false);
                leftShot.setActive(false);
                centerShot.setActive(false);
                rightShot.setActive(false);
                setNextState(7, true);
                // falls through

            case 7: // transition out
                scrollStage();
                // The text keeps moving during the transition; the end-position result is not
                // needed here.
                advanceSpawn();
                // Once the effects report mode 1, input is reset, the scene stack is cleared and
                // scene 3 is pushed.
                if (this.context.getEffects().getMode() == 1) {
                    this.input.reset();
                    this.parent.clearAll();
                    this.parent.push(3);
                }
                break;

            case 8: // set stage 0/10, unlock bonus, save
                setSoftLabels(0, 0);
                // Reached only from sequence 8 in handleLanes, which enters this state only while
                // the bonus is still locked.
                this.level.setStage(0);
                this.level.setSlot(0, 10);
                this.level.saveSettings();
                this.level.setBonusUnlocked(true);
                this.level.saveProgress();
                scoreboard.showText(stageTiles.getLine(0));
                setNextState(9, false);
                // falls through

            case 9: // wait for the message
                scrollStage();
                playShotSound(held);
                if (scoreboard.getPhase() == 0) {
                    setNextState(10, false);
                }
                break;

            case 10: // message shown
                this.input.reset();
                this.input.requestSlot(7);
                setNextState(11, false);
                // falls through

            case 11: // wait for key
                scrollStage();
                playShotSound(held);
                if (key == 20) {
                    this.input.queueSlot(9);
                    scoreboard.hide();
                    flashTimer = 0;
                    // flashTimer is cleared before leaving so no countdown carries over.
                    this.popStates(4);
                }
                break;
        }

        // --- count down the lane timers ---
        for (int i = 0; i < this.laneGuards.length; i++) {
            // The flag makes an expiry action run only on the tick a positive count reaches zero,
            // not on every tick it stays zero.
            boolean any = false;
            if (this.laneCooldowns[i] > 0) {
                this.laneCooldowns[i]--;
                any = true;
            }
            if (any && this.laneCooldowns[i] == 0) {
                switch (i) {
                    case 0: this.rightShot.setActive(false); break;
                    case 1: sprites.setActive(false); break;
                    case 2: this.leftShot.setActive(false); break;
                    case 4: this.centerShot.setActive(false); break;
                    case 7: sprites.setActive(false); break;
                    default: break;
                }
            }
        }

        // The shots are updated every frame in every state, after the state work and the
        // countdowns.
        this.leftShot.update();
        this.centerShot.update();
        this.rightShot.update();

        if (this.flashTimer > 0) this.flashTimer--;
    }

    /** Feeds the key to the sequences below {@code to}; runs the action of the first one that completes. */
    private void handleLanes(int key, int from, int to) {
        Mover sprites = this.context.getMover();
        // Every matcher below the one that completes has already taken this key before the loop
        // stops.
        for (int i = 0; i < to; i++) {
            boolean matched = this.laneGuards[i].matchNext(key);
            if (matched) {
                switch (i) {
                    case 0:
                        this.rightShot.moveTo(90, this.limit + 80, 90, this.limit, true);
                        // After 32 updates the countdown loop hides rightShot again; lanes 1, 2, 4
                        // and 7 follow the same pattern with their own mover.
                        this.laneCooldowns[0] = 32;
                        break;
                    case 1:
                        sprites.sendInput(4);
                        sprites.moveTo(240, 252, 135, 252, true);
                        this.laneCooldowns[1] = 32;
                        break;
                    case 2:
                        this.leftShot.moveTo(60, this.limit + 180, 60, this.limit, true);
                        this.laneCooldowns[2] = 32;
                        break;
                    case 3:
                        this.context.popStates(300);
                        // Lane 3 has no expiry action in the countdown loop, so this 16-tick count
                        // only runs down.
                        this.laneCooldowns[3] = 16;
                        break;
                    case 4:
                        this.centerShot.moveTo(-60, this.limit + 10, 10, this.limit + 10, true);
                        this.laneCooldowns[4] = 32;
                        break;
                    case 5:
                        // Cycles 0..6: from 6, (6 + 1) % 7 gives 0.
                        this.weaponIndex = (this.weaponIndex + 1) % 7;
                        this.input.requestSlot(this.weaponIndex);
                        break;
                    case 6:
                        this.input.clearSlots();
                        this.input.queueSlot(this.shipTypeIndex);
                        this.shipTypeIndex++;
                        // Keeps the value in 9..22: from 22 it becomes 23, and 9 + (14 % 14) gives
                        // 9.
                        this.shipTypeIndex = 9 + ((this.shipTypeIndex - 9) % 14);
                        break;
                    case 7:
                        sprites.sendInput(2);
                        sprites.moveTo(240, 252, 135, 252, true);
                        this.laneCooldowns[7] = 32;
                        break;
                    case 8:
                        // When the bonus is already unlocked the match does nothing, but it still
                        // resets every matcher below.
                        if (!this.level.isBonusUnlocked()) {
                            // switch to the unlock flow (state 8)
                            setNextState(8, false);
                            for (int j = 0; j < this.laneGuards.length; j++) {
                                this.laneCooldowns[j] = 0;
                            }
                            sprites.setActive(false);
                            this.leftShot.setActive(false);
                            this.centerShot.setActive(false);
                            this.rightShot.setActive(false);
                        }
                        break;
                    default: break;
                }
            }
            if (matched) {
                for (int j = 0; j < this.laneGuards.length; j++) {
                    // Resetting every matcher after one completes means partial progress in the
                    // other sequences is lost and each sequence must be typed from its start
                    // again.
                    this.laneGuards[j].reset();
                }
                return;
            }
        }
    }

    private void playShotSound(int pressedButton) {
        // The held value must equal one of these four bits alone; any combination of keys falls
        // through to track 13.
        if (pressedButton == 131072) {
            this.playerSprite.playTrack(36, false);
        } else if (pressedButton == 65536) {
            this.playerSprite.playTrack(35, false);
        } else if (pressedButton == 262144) {
            this.playerSprite.playTrack(34, false);
        } else if (pressedButton == 524288) {
            this.playerSprite.setTrack(32, 1, false, true);
        } else {
            this.playerSprite.playTrack(13, false);
        }
    }

    private void scrollStage() {
        // The characters animate and move only while leftShot is inactive, the same condition draw
        // uses to show them.
        if (!this.leftShot.isActive()) {
            this.playerSprite.stepFrame();
            this.enemySprite.stepFrame();
            this.scrollOffset += 8;
            // Moves 8 pixels per call: from -20 it passes 480 on the 63rd call (476 + 8 = 484) and
            // wraps back to -20.
            if (this.scrollOffset > 480) this.scrollOffset = -20;
        }
    }

    /** Moves the text up; returns true once it has reached its end position. */
    private boolean advanceSpawn() {
        boolean finished = false;
        this.spawnY--;
        // Each text line is 16 pixels, so the block ends at spawnY + stageRows * 16; for example
        // with 20 rows, a font height of 12 and limit 240, this fires once spawnY drops below 120
        // - (320 - 6) = -194, then clamps spawnY to -194.
        if (this.spawnY + (this.stageRows << 4) - (this.context.getFont().getHeight() >> 1)
                < (this.limit >> 1)) {
            this.spawnY = (this.limit >> 1)
                    - ((this.stageRows << 4)
                    - (this.context.getFont().getHeight() >> 1));
            finished = true;
        }
        return finished;
    }

    public void draw(Graphics g, Painter painter) {
        Drawing.drawFrame(g, painter, this.context, scrollLayer, null, 0);

        // The characters stand at limit minus map byte (40, 3) plus 2, and are hidden together
        // while leftShot is active.
        if (!this.leftShot.isActive()) {
            this.playerSprite.drawAt(g, painter, this.bgLayer,  this.scrollOffset,
                    this.limit - this.level.getMapByte(40, 3) + 2);
            this.enemySprite.drawAt(g, painter, this.cloudLayer, this.scrollOffset,
                    this.limit - this.level.getMapByte(40, 3) + 2);
        }

        if (this.currentState >= 2) {
            // Text is clipped to the top 150 pixels, the same height spawnY starts at, so lines
            // appear from the bottom of that band.
            painter.setClip(g, 0, 0, this.delay, 150);
            Painter.setColor(g, 0);
            int y = this.spawnY;
            for (int i = 0; i < this.stageRows; i++) {
                // The last three counted lines are skipped while bonusReady is false, but y still
                // advances so the lines after them keep their spacing.
                if (i >= this.stageRows - 3 && !this.bonusReady) {
                    y += 16;
                } else {
                    painter.drawText(g, this.stageMap.getLine(i),
                            this.delay >> 1, y, 4);
                    y += 16;
                }
            }
            // The clip is widened back to the full height so the shots are not cut off.
            painter.setClip(g, 0, 0, this.delay, this.limit);
        }

        // The shots are drawn last, on top of the text and characters.
        this.leftShot.draw(g, painter);
        this.centerShot.draw(g, painter);
        this.rightShot.draw(g, painter);
    }
}
