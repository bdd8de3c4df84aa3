/*
 * Runs one race stage as a per-frame state machine driven by update. State 1 loads resources one
 * step per frame, states 2 and 3 blink a ready image and then place the karts, and states 4 to 7
 * slide a start panel past and run a short lead-in. State 9 races the runner on held keys while,
 * in mode 2, a partner kart follows playback input; it leaves for a dropping goal panel, a sliding
 * fail panel, a wipe back to the start, or an exit. While the pause menu is open it takes over
 * update, so nothing else advances. draw reads what update writes and shows nothing until loading
 * sets initialized.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

import gmode.framework.GmApplication;

import java.util.Random;

/**
 * Besides its own fields it relies on inherited members: level for settings, results and the
 * rectangle bytes read through getMapByte; context for resources and effects; input, which is a
 * SoundScheduler; parent for clearing and pushing scenes; and delay and limit as the horizontal
 * and vertical extents used for all layout.
 */
public final class GameStageScreen extends BaseScene implements GameUtil, StageTables, SpawnTable, ParamDefaults {

    /**
     * Built in loading phase 1 and polled in phase 2; both karts and the camera are constructed on
     * it, and it supplies the stage map, sprite layers, background colours and start marker.
     */
    private StageController courseMap;

    /**
     * The player's kart: fed held keys in state 9, fixed values in state 7 and zero in the end
     * states.
     */
    private Kart runner;

    /**
     * Created only when mode is 2, and every use below is guarded by the same mode check; in the
     * race it is fed playback input, one value per frame.
     */
    private Kart partnerRunner;

    /**
     * Attached to runner in loading; its step values also drive the background scroll and the
     * particle drift.
     */
    private Camera motion;

    private ImageResource titleImage;

    private ImageResource goalImage;

    private ImageResource cursorImage;

    /**
     * Text line picked in loading phase 0; it stays null in mode 2, so the per-frame hand-off to
     * the mover at the end of update never runs there.
     */
    private String message;

    /**
     * Loading step from 0 to 5 inside state 1, advancing at most once per frame.
     */
    private int phase;

    /**
     * Step within whichever panel animation or lead-in is running; each state that starts one sets
     * it back to 0.
     */
    private int subPhase;

    /**
     * Read once from level.getStage(); it selects rows in the stage tables and, when 2, turns on
     * the partner kart, the playback log and the second progress marker.
     */
    private int mode;

    /**
     * Read once from level.getTimer(); it indexes every per-stage table, the text line and the
     * playback log.
     */
    private int stageIndex;

    private int missCount;

    /**
     * Decremented once at the end of each update that the menu does not intercept, and never below
     * 0.
     */
    private int timer;

    private int panelX;

    /**
     * In pixels for the start and fail panels but in 12-bit fixed point for the goal panel, which
     * is why draw shifts it right by 12 only in states 12 and 13.
     */
    private int panelY;

    /**
     * Fixed-point vertical speed of the goal panel; positive values move it down.
     */
    private int panelVelocity;

    /**
     * Menu step: 0 slides in, 1 marks arrival, 2 takes input, 3 slides out, 4 closes at once.
     */
    private int menuState;

    /**
     * 0 when the menu is fully shown and 186 when it sits fully off to the left; draw subtracts it
     * from every menu x.
     */
    private int menuOffset;

    /**
     * Frames since the highlight last moved, capped at 3; draw shifts the highlighted button left
     * by this many pixels.
     */
    private int menuBlink;

    /**
     * Consecutive race frames with speed of at least 45056 and no boost; draw shows a trail while
     * it is under 30 and a gear pair from 30 on.
     */
    private int successStreak;

    /**
     * Consecutive frames the runner spends in states 3, 4, 8 or 9; it is passed to the car marker
     * and car icon drawers.
     */
    private int idleFrames;

    /**
     * Progress in pixels past the cursor column, clamped to the course length; it is refreshed
     * only in states 8 and 9, so it keeps its last value afterwards.
     */
    private int displayedScore = 0;

    /**
     * Partner progress, computed like displayedScore but refreshed in every state from 8 on.
     */
    private int displayedBest = 0;

    /**
     * Consecutive frames the runner is both boosting and active; draw turns it into a marker
     * frame.
     */
    private int airTime;

    /**
     * Consecutive frames the partner kart is boosting; it animates the partner marker the same way
     * airTime animates the player marker.
     */
    private int blinkCount;

    /**
     * Index 0 is the horizontal background offset in 12-bit fixed point; index 1 is the vertical
     * offset in whole pixels and is used unshifted.
     */
    private long[] scrollOffsets;

    /**
     * Fixed for the life of the screen; columnCount times rowCount is the particle count.
     */
    private int columnCount;

    private int rowCount;

    /**
     * Particle positions in 12-bit fixed point, stored row by row with columnCount entries per
     * row.
     */
    private long[] particleX;

    private long[] particleY;

    /**
     * Set when loading finishes; until then draw returns at once, because the images and course do
     * not exist yet.
     */
    private boolean initialized;

    /**
     * While true, update handles only the menu and returns, so the race, timer, particles and
     * message hand-off all stand still.
     */
    private boolean menuOpen;

    /**
     * Set once, on the first frame of state 9 that finds the runner past the end.
     */
    private boolean reachedGoal;

    private boolean bonusAwarded;

    /**
     * Soft labels in effect when the menu opened; the slide-out in menu state 3 puts them back.
     */
    private int[] savedSoftLabels;

    /**
     * Index of the highlighted entry in menuItems.
     */
    private CyclicIndex menuSelector;

    /**
     * Cycles over the length of SoundScheduler.SCROLL_STEPS; it is seeded from level.getLives()
     * and each menu change is written back with setLives.
     */
    private CyclicIndex bgmSelector;

    /**
     * Same as bgmSelector, but seeded from and written back to level through getBombs and
     * setBombs.
     */
    private CyclicIndex seSelector;

    /**
     * Menu entries from top to bottom. The update and draw switches act on these ids rather than
     * on row positions, so the order here decides only where each entry appears.
     */
    private final int[] menuItems;

    /**
     * Source of the jitter in particle placement; nextInt() % 20 lies between -19 and 19, so
     * offsets can go either way.
     */
    private Random random;

    public GameStageScreen(SceneStack sceneStack) {

        super(sceneStack);
        menuItems = new int[] {24, 25, 26, 27, 23};
        // In wide mode with the vibrate flag on, the display is the game width by 240 and the
        // margin frames are turned off; the particle grid below is widened by the same ratio.
        if (context.isWideMode() && level.isVibrateOn())
        {
            context.setDisplaySize(context.getGameWidth(), 240);
            context.setDebugMode(false);
        }
        // mode and stageIndex are read only here, so a stage change in level takes effect only on
        // a new screen.
        mode = level.getStage();
        stageIndex = level.getTimer();
        courseMap = null;
        runner = null;
        partnerRunner = null;
        motion = null;
        phase = 0;
        timer = 0;
        scrollOffsets = new long[2];
        int count;
        // The row count comes from the table for the current mode and is indexed by stageIndex. An
        // unknown mode gives zero rows, which leaves the particle arrays empty.
        switch (mode)
        {
        case 0:
            count = StageTables.damageValues[stageIndex];
            break;

        case 1:
            count = StageTables.speedValues[stageIndex];
            break;

        case 2:
            count = StageTables.scoreValues[stageIndex];
            break;

        default:
            count = 0;
            break;
        }
        rowCount = count;
        // In wide mode with the vibrate flag on, columns are rows scaled by the game width over 240.
        // For example, 10 rows with a game width of 320 give 10*320/240 = 13 columns; otherwise
        // the grid is square.
        columnCount = context.isWideMode() && level.isVibrateOn() ? (rowCount * context.getGameWidth()) / 240 : rowCount;
        // An unknown mode gives zero rows and so zero columns; the arrays are then empty, and
        // every loop over them, including the one that divides by columnCount, never runs.
        particleX = new long[columnCount * rowCount];
        particleY = new long[columnCount * rowCount];
        savedSoftLabels = new int[2];
        initialized = false;
        menuOpen = false;
        reachedGoal = false;
        bonusAwarded = false;
        menuSelector = new CyclicIndex(menuItems.length);
        bgmSelector = new CyclicIndex(SoundScheduler.SCROLL_STEPS.length);
        seSelector = new CyclicIndex(SoundScheduler.SCROLL_STEPS.length);
        // The selectors start from values kept in level, so settings changed in an earlier menu
        // are shown as they were left.
        bgmSelector.setIndex(level.getLives());
        seSelector.setIndex(level.getBombs());
        random = new Random();
        ((GmApplication)app).setFrameInterval(1);
    }

    public final void reset()
    {
        super.reset();
    }

    public final void dispose()
    {
        super.dispose();
        // Each release is guarded by a null check because loading may not have reached the phase
        // that creates the object.
        if (titleImage != null)
        {
            titleImage.release();
            titleImage = null;
        }
        if (goalImage != null)
        {
            goalImage.release();
            goalImage = null;
        }
        if (cursorImage != null)
        {
            cursorImage.release();
            cursorImage = null;
        }
        // The camera is detached before the karts it follows are released, and the karts before
        // the StageController they were built on.
        if (motion != null)
        {
            motion.detach();
            motion = null;
        }
        if (partnerRunner != null)
        {
            partnerRunner.release();
            partnerRunner = null;
        }
        if (runner != null)
        {
            runner.release();
            runner = null;
        }
        if (courseMap != null)
        {
            courseMap.release();
            courseMap = null;
        }
        message = null;
        random = null;
        scrollOffsets = null;
        particleX = null;
        particleY = null;
        savedSoftLabels = null;
        menuSelector = null;
        bgmSelector = null;
        seSelector = null;
    }

    // Opens the pause menu and remembers the current position.
    private void resetStage()
    {
        // The current labels are saved before setSoftLabels(0, 0) so that closing the menu in state
        // 3 can restore it exactly.
        savedSoftLabels[0] = softLabels[0];
        savedSoftLabels[1] = softLabels[1];
        setSoftLabels(0, 0);
        // The highlight returns to the first entry, and a menuOffset of 186 puts the panel fully
        // off to the left, so every opening starts with the same slide-in.
        menuSelector.setIndex(0);
        menuBlink = 0;
        menuState = 0;
        menuOffset = 186;
        input.queueSlot(9);
        // From the next update on, the race branch is skipped until menu state 3 or 4 clears this
        // flag.
        menuOpen = true;
    }

    public final void update(int key, int released, int held)
    {
        super.update(key, released, held);
        if (menuOpen)
        {
            switch (menuState)
            {
            case 0:
                // From 186 the offset goes 116, 46, then -24, which is clamped to 0, so the panel
                // arrives on the third frame.
                menuOffset -= 70;
                if (menuOffset <= 0)
                {
                    menuOffset = 0;
                    menuState++;
                }
                break;

            // setSoftLabels(4, 0) runs only once, on the frame the panel arrives, and then falls
            // into the input handling on that same frame.
            case 1:
                setSoftLabels(4, 0);
                menuState++;
                // fall through

            case 2:
                if (menuBlink < 3)
                {
                    menuBlink++;
                }
                // Key 20 acts on the highlighted id: 25 and 26 step their selectors forward, 27
                // toggles sound, 23 starts the slide-out and 24 leaves the stage.
                if (key == 20)
                {
                    switch (menuItems[menuSelector.getIndex()])
                    {
                    // The race state is set to 16 here; menu state 4 then closes the menu on the
                    // next frame without sliding, after which state 16 starts its wipe.
                    case 24:
                        input.queueSlot(9);
                        setSoftLabels(0, 0);
                        setNextState(16, true);
                        menuState = 4;
                        return;

                    case 23:
                        input.queueSlot(10);
                        setSoftLabels(0, 0);
                        menuState++;
                        return;

                    case 25:
                        bgmSelector.next();
                        level.setLives(bgmSelector.getIndex());
                        input.queueSlot(9);
                        return;

                    case 26:
                        seSelector.next();
                        level.setBombs(seSelector.getIndex());
                        input.queueSlot(9);
                        return;

                    case 27:
                        level.setSoundOn(!level.isSoundOn());
                        input.queueSlot(9);
                        context.popStates(300);
                        return;
                    }
                    return;
                }
                // Key 16 steps the two numeric entries backward and key 18 steps them forward;
                // both also toggle sound on entry 27 and ignore the other entries.
                if (key == 16)
                {
                    switch (menuItems[menuSelector.getIndex()])
                    {
                    case 25:
                        bgmSelector.previous();
                        level.setLives(bgmSelector.getIndex());
                        input.queueSlot(9);
                        return;

                    case 26:
                        seSelector.previous();
                        level.setBombs(seSelector.getIndex());
                        input.queueSlot(9);
                        return;

                    case 27:
                        level.setSoundOn(!level.isSoundOn());
                        input.queueSlot(9);
                        context.popStates(300);
                        return;
                    }
                    return;
                }
                if (key == 18)
                {
                    switch (menuItems[menuSelector.getIndex()])
                    {
                    case 25:
                        bgmSelector.next();
                        level.setLives(bgmSelector.getIndex());
                        input.queueSlot(9);
                        return;

                    case 26:
                        seSelector.next();
                        level.setBombs(seSelector.getIndex());
                        input.queueSlot(9);
                        return;

                    case 27:
                        level.setSoundOn(!level.isSoundOn());
                        input.queueSlot(9);
                        context.popStates(300);
                        return;
                    }
                    return;
                }
                // Keys 17 and 19 move the highlight, and menuBlink restarts so the new button's
                // shift grows from 0 again.
                if (key == 17)
                {
                    input.queueSlot(11);
                    menuSelector.previous();
                    menuBlink = 0;
                    return;
                }
                if (key == 19)
                {
                    input.queueSlot(11);
                    menuSelector.next();
                    menuBlink = 0;
                    return;
                }
                // Key 21 closes the menu the same way as entry 23.
                if (key == 21)
                {
                    input.queueSlot(10);
                    setSoftLabels(0, 0);
                    menuState++;
                }
                break;

            case 3:
                // From 0 the offset goes 70, 140, then 210, which is clamped to 186, so the third
                // frame restores the labels and saves settings.
                menuOffset += 70;
                if (menuOffset >= 186)
                {
                    menuOffset = 186;
                    setSoftLabels(savedSoftLabels[0], savedSoftLabels[1]);
                    menuOpen = false;
                    level.saveSettings();
                }
                break;

            case 4:
                // No slide-out here, because the stage is being left and the state 16 request
                // already waits.
                menuOffset = 186;
                menuOpen = false;
                level.saveSettings();
                break;
            }
            return;
        }
        Mover mover = context.getMover();
        switch (currentState)
        {
        // State 0 only requests state 1 and falls into it, so loading begins on the first frame.
        case 0:
            setNextState(1, true);
            // fall through

        case 1:
        {
            // Loads the stage resources one step per frame.
            boolean flag = false;
            ResourceLoader resourceloader = context.getResources();
            switch (phase)
            {
            case 0:
                if (mode != 2)
                {
                    TextData textdata = resourceloader.loadText("g");
                    int line = (stageIndex << 1) + level.getFrame();
                    level.toggleFrame();
                    if (mode == 1)
                        line += 22;
                    message = textdata.getLine(line);
                    textdata.release();
                }
                phase++;
                break;

            case 1:
                courseMap = new StageController(context);
                runner = new Kart(context, courseMap, 0, 0);
                if (mode == 2)
                    partnerRunner = new Kart(context, courseMap, 1, 1);
                motion = new Camera(context, courseMap);
                motion.attach(runner);
                phase++;
                break;

            case 2:
            {
                boolean allReady = true;
                // All three checks run on every frame of this phase, so courseMap.update() is
                // called again even after it has returned true, until both karts report ready.
                if (!courseMap.update())
                    allReady = false;
                if (!runner.isReady())
                    allReady = false;
                if (mode == 2 && !partnerRunner.isReady())
                    allReady = false;
                if (allReady)
                    phase++;
                break;
            }

            case 3:
            {
                titleImage = resourceloader.loadImage("c", 0, 0);
                // The stage count selects a route. Its entries 1 and 2 pick the image
                // coordinates for the goal and cursor sheets.
                int course = courseMap.getMap().getStage().getCount();
                // The stage count must be a valid row of GameUtil.routes, and route entries 1 and
                // 2 must be valid rows of GameUtil.points.
                int ai[] = GameUtil.routes[course];
                goalImage = resourceloader.loadImage("m", GameUtil.points[ai[1]][0], GameUtil.points[ai[1]][1]);
                cursorImage = resourceloader.loadImage("m", GameUtil.points[ai[2]][0], GameUtil.points[ai[2]][1]);
                phase++;
                break;
            }

            case 4:
                // The partner's source is chosen once per load: a stored log when
                // level.hasBit(stageIndex) is set, otherwise loadFromEngine.
                if (mode == 2)
                    if (level.hasBit(stageIndex))
                    {
                        level.getPlayback().loadLog(2, stageIndex);
                    } else
                    {
                        level.getPlayback().loadFromEngine(stageIndex);
                    }
                phase++;
                break;

            case 5:
                // Since each earlier phase takes at least one frame, this is reached no sooner
                // than the sixth frame in state 1.
                flag = true;
                break;
            }
            if (flag)
            {
                ((GmApplication)app).setFrameInterval(60);
                initialized = true;
                context.getEffects().setMode(0);
                // With timer at 20, state 3 waits 20 frames while draw blinks the ready image,
                // which shows on 2 frames out of every 4.
                timer = 20;
                setNextState(2, true);
            }
            break;
        }

        case 2:
            setSoftLabels(0, 0);
            setNextState(3, true);
            // fall through

        case 3:
            if (timer == 0)
            {
                long l = courseMap.computeSpan(0, 0);
                runner.reset();
                // 163840 is 40 << 12, so the runner starts 40 pixels in fixed point from the span
                // value, which the partner and the camera use as is.
                runner.setPosition(0L, l - 163840L);
                runner.launch(true);
                displayedScore = 0;
                airTime = 0;
                level.getRecording().resetLog();
                if (mode == 2)
                {
                    partnerRunner.reset();
                    partnerRunner.setPosition(0L, l);
                    partnerRunner.launch(false);
                    displayedBest = 0;
                    blinkCount = 0;
                    level.getPlayback().rewind();
                }
                motion.reset();
                motion.setFollow(true);
                // Addition binds tighter than the shift, so this is (margin + 24) pixels in fixed
                // point.
                motion.setX(motion.getMargin() + 24 << 12);
                motion.setY(l);
                motion.clearStep(0L);
                scrollOffsets[0] = 0L;
                scrollOffsets[1] = 0L;
                courseMap.activate();
                // Particles start on an even grid with a jitter of up to 19 pixels. For example,
                // with delay 240 and 10 columns, index 13 sits in column 3 of row 1, at about x
                // 72.
                for (int i = 0; i < particleX.length; i++)
                {
                    particleX[i] = delay / columnCount * (i % columnCount) + random.nextInt() % 20 << 12;
                    particleY[i] = limit / rowCount * (i / columnCount) - random.nextInt() % 20 << 12;
                }

                successStreak = 0;
                idleFrames = 0;
                missCount = 0;
                // Effects mode 1 is set here and state 4 sets 2, so each restart replays the same
                // effect sequence.
                context.getEffects().setMode(1);
                setNextState(4, true);
                SoundScheduler soundscheduler = input;
                int track;
                switch (mode)
                {
                case 0:
                    track = StageTables.levelCodes[stageIndex];
                    break;

                case 1:
                    track = StageTables.slotCounts[stageIndex];
                    break;

                case 2:
                    track = StageTables.frameDelays[stageIndex];
                    break;

                default:
                    track = 0;
                    break;
                }
                // The track comes from a per-mode table indexed by stageIndex; an unknown mode
                // requests slot 0.
                soundscheduler.requestSlot(track);
            }
            break;

        case 4:
            context.getEffects().setMode(2);
            if (mover.isActive())
                mover.moveTo(135, 252, delay, 252, false);
            // panelX starts beyond delay by half of byte (13, 2), and the slide ends once panelX
            // is below minus that half.
            panelX = delay + (level.getMapByte(13, 2) >> 1);
            panelY = limit >> 1;
            subPhase = 0;
            setNextState(5, true);
            // fall through

        case 5:
            // Start panel slides in, pauses and slides out.
            switch (subPhase)
            {
            // With delay 240 the panel moves 36 per frame until it is clamped at 144, then 4 per
            // frame until it is below 96, which takes 13 frames (144 to 92), then 36 per frame
            // until it has left.
            case 0:
                panelX -= delay * 15 / 100;
                if (panelX < delay * 3 / 5)
                {
                    panelX = delay * 3 / 5;
                    subPhase++;
                }
                break;

            case 1:
                panelX -= (delay << 1) / 100;
                if (panelX < (delay << 1) / 5)
                    subPhase++;
                break;

            case 2:
                panelX -= delay * 15 / 100;
                if (panelX < -(level.getMapByte(13, 2) >> 1))
                    subPhase++;
                break;
            }
            courseMap.stepSprites();
            courseMap.handleInput(motion);
            updateScroll();
            updateParticles();
            // The countdown ends only when the wipe is back to 0 and the panel has finished
            // its exit.
            if (context.getEffects().getMode() == 0 && subPhase == 3)
                setNextState(6, true);
            break;

        case 6:
            setSoftLabels(5, 0);
            subPhase = 0;
            // The runner first gets 65536 as its update value for the 10 timer frames, then
            // 0x80000 until its state becomes 1.
            timer = 10;
            setNextState(7, true);
            // fall through

        case 7:
            switch (subPhase)
            {
            case 0:
                // These constants go to the same parameter that receives the held keys in state 9.
                runner.update(65536);
                if (timer == 0)
                    subPhase++;
                break;

            case 1:
                runner.update(0x80000);
                break;
            }
            if (mode == 2)
                partnerRunner.update(0);
            courseMap.stepSprites();
            courseMap.handleInput(motion);
            updateScroll();
            updateParticles();
            // Key 21 opens the pause menu and skips the state check on that frame.
            if (key == 21)
            {
                resetStage();
                break;
            }
            if (runner.getState() == 1)
                setNextState(8, true);
            break;

        case 8:
            setSoftLabels(5, 6);
            motion.setFollow(false);
            // The stage cursor is the runner's column: pixel x divided by the 24-pixel tile
            // width.
            courseMap.getMap().getStage().setCursor((int)((runner.getX() >> 12) / 24L));
            runner.setAccelerating(true);
            runner.setActive(true);
            if (mode == 2)
            {
                partnerRunner.setAccelerating(true);
                partnerRunner.setActive(true);
            }
            setNextState(9, true);
            // fall through

        case 9:
            // One recorded value per frame, taken in the same frame that the partner reads one
            // playback value, keeps the log in step with the race.
            level.getRecording().recordInput(held);
            runner.update(held);
            if (mode == 2)
                partnerRunner.update(level.getPlayback().playbackInput());
            motion.update();
            courseMap.stepSprites();
            courseMap.handleInput(motion);
            updateScroll();
            updateParticles();
            updateCounters();
            // 45056 equals 0xb000, the same speed threshold draw uses before it shows the trail.
            if (!runner.isBoosting() && runner.getSpeed() >= 45056L)
                successStreak++;
            else
                successStreak = 0;
            if (runner.getState() == 8 || runner.getState() == 9 || runner.getState() == 3 || runner.getState() == 4)
                idleFrames++;
            else
                idleFrames = 0;
            // Key 22 abandons the run and restarts it through states 10 and 11.
            if (key == 22)
            {
                input.queueSlot(9);
                setNextState(10, true);
                break;
            }
            // The goal is checked before the past-end test, so a frame that satisfies both goes to
            // the goal panel.
            if (runner.isGoalReached())
            {
                setNextState(12, true);
                break;
            }
            if (runner.isPastEnd() && runner.getState() == 1)
            {
                setNextState(14, true);
                break;
            }
            if (key == 21)
                resetStage();
            // missCount grows by one each frame before the runner passes the end. The total is
            // stored by setRetries when the result screen opens.
            if (!runner.isPastEnd())
            {
                missCount++;
                break;
            }
            if (!reachedGoal)
            {
                reachedGoal = true;
                // In mode 2 the player beating the partner is decided once, by x position, on the
                // first past-end frame.
                if (mode == 2 && runner.getX() > partnerRunner.getX())
                    bonusAwarded = true;
            }
            break;

        case 10:
            setSoftLabels(0, 0);
            // Effects mode 3 starts the wipe that state 11 waits on; the karts are set inactive
            // but still update so the scene keeps moving behind it.
            context.getEffects().setMode(3);
            motion.requestSnap(true);
            runner.setActive(false);
            if (mode == 2)
                partnerRunner.setActive(false);
            setNextState(11, true);
            // fall through

        case 11:
            runner.update(0);
            if (mode == 2)
                partnerRunner.update(level.getPlayback().playbackInput());
            motion.update();
            courseMap.stepSprites();
            courseMap.handleInput(motion);
            updateScroll();
            updateParticles();
            updateCounters();
            // Waits for the wipe to report 1, then returns to state 2 with timer 0, so the
            // race restarts without the ready blink.
            if (context.getEffects().getMode() == 1)
            {
                timer = 0;
                setNextState(2, true);
            }
            break;

        case 12:
            motion.requestSnap(true);
            panelX = delay >> 1;
            // The unary minus applies before the shift, so the panel starts its own byte-(14, 3)
            // height above the top, in fixed point.
            panelY = -level.getMapByte(14, 3) << 12;
            // 40960 is 10 << 12, an initial drop of 10 pixels per frame.
            panelVelocity = 40960;
            subPhase = 0;
            runner.setAccelerating(false);
            runner.setActive(false);
            if (mode == 2)
                partnerRunner.setActive(false);
            setNextState(13, true);
            // fall through

        case 13:
        {
            runner.update(0);
            if (mode == 2)
                partnerRunner.update(level.getPlayback().playbackInput());
            motion.update();
            courseMap.stepSprites();
            courseMap.handleInput(motion);
            updateScroll();
            updateParticles();
            updateCounters();
            // Rebound speeds of the dropping panel, in percent of the screen height.
            int ai1[] = {
                0x4000, 10240, 0x1800
            };
            switch (subPhase)
            {
            case 0:
            case 1:
                // The drop speed grows by half a percent of limit per frame. With limit 240 that
                // is 491520 / 100 = 4915, about 1.2 pixels per frame.
                panelVelocity += (limit << 11) / 100;
                panelY += panelVelocity;
                // The resting line is half of limit in fixed point, 120 pixels for limit 240.
                if (panelY >= limit << 12 >> 1)
                {
                    panelY = limit << 12 >> 1;
                    if (subPhase != 1)
                        panelVelocity = -limit * ai1[subPhase] / 100;
                    subPhase++;
                }
                break;
            }
            if (key == 21)
            {
                resetStage();
                break;
            }
            if (key == 22)
            {
                setNextState(10, true);
                break;
            }
            // Key 20 restarts only after the panel has settled; keys 21 and 22 work during the
            // drop.
            if (subPhase == 2 && key == 20)
                setNextState(10, true);
            break;
        }

        case 14:
            setSoftLabels(0, 0);
            // Same slide as the start panel, but with the width byte from row 15.
            panelX = delay + (level.getMapByte(15, 2) >> 1);
            panelY = limit >> 1;
            subPhase = 0;
            motion.setFollow(true);
            runner.setActive(false);
            if (mode == 2)
                partnerRunner.setActive(false);
            setNextState(15, true);
            // fall through

        case 15:
            switch (subPhase)
            {
            case 0:
                panelX -= delay * 15 / 100;
                if (panelX < delay * 3 / 5)
                {
                    panelX = delay * 3 / 5;
                    subPhase++;
                }
                break;

            case 1:
                panelX -= (delay << 1) / 100;
                if (panelX < (delay << 1) / 5)
                    subPhase++;
                break;

            case 2:
                panelX -= delay * 15 / 100;
                if (panelX < -(level.getMapByte(15, 2) >> 1))
                    subPhase++;
                break;

            case 3:
                // After the panel leaves, the karts, particles and counters run 10 more frames
                // before the result wipe.
                timer = 10;
                subPhase++;
                break;

            case 4:
                runner.update(0);
                if (mode == 2)
                    partnerRunner.update(level.getPlayback().playbackInput());
                updateParticles();
                courseMap.handleInput(motion);
                updateCounters();
                if (timer == 0)
                    subPhase++;
                break;
            }
            // Checked after the switch, so the move to state 18 happens on the frame subPhase
            // reaches 5.
            if (subPhase == 5)
                setNextState(18, true);
            break;

        case 16:
            context.getEffects().setMode(3);
            runner.setActive(false);
            if (mode == 2)
                partnerRunner.setActive(false);
            motion.setFollow(true);
            setNextState(17, true);
            // fall through

        case 17:
            runner.update(0);
            if (mode == 2)
                partnerRunner.update(level.getPlayback().playbackInput());
            updateParticles();
            courseMap.stepSprites();
            courseMap.handleInput(motion);
            updateCounters();
            if (context.getEffects().getMode() == 1)
            {
                // Once the wipe reports 1, the sound queue is reset and the stack is rebuilt with
                // scenes 3 and 4; this screen does not store the run.
                input.reset();
                parent.clearAll();
                parent.push(3);
                parent.push(4);
            }
            break;

        case 18:
            context.getEffects().setMode(3);
            setNextState(19, true);
            // fall through

        case 19:
            runner.update(0);
            if (mode == 2)
                partnerRunner.update(level.getPlayback().playbackInput());
            updateParticles();
            courseMap.stepSprites();
            courseMap.handleInput(motion);
            updateCounters();
            if (context.getEffects().getMode() == 1)
            {
                // Results are stored only once the wipe reports 1.
                level.setRetries(missCount);
                // Hit count, score and the finished flag from the runner are copied into level
                // before scene 6 is pushed.
                level.setSpeedLevel(runner.getHitCount());
                level.setCombo(runner.getScore());
                level.setPaused(runner.isFinished());
                input.reset();
                parent.clearAll();
                parent.push(6);
            }
            break;
        }
        // Reached after every race state, including those that break early; only the menu path
        // returns before it.
        if (message != null && mode != 2 && currentState <= 3)
        {
            mover.setMessage(message);
        }
        // The timer is decremented after the states have read it, so a state that sets timer to 10
        // sees 10 on that frame and 0 ten frames later.
        if (timer > 0)
            timer--;
    }

    private void updateScroll()
    {
        ImageResource image = courseMap.getStartMarker();
        // The background moves at 5% of the camera's horizontal step.
        scrollOffsets[0] = scrollOffsets[0] - (motion.getStepX() * 5L) / 100L;
        // Wraps by one image width, so the offset stays between minus one width and 0 while the
        // camera moves right. With a 120-pixel image, -121 becomes -1 pixel.
        if (scrollOffsets[0] < (long)(-(image.getImage().getWidth() << 12)))
            scrollOffsets[0] = scrollOffsets[0] + (long)(image.getImage().getWidth() << 12);
        // The camera y as a percentage of the map height in pixels (rows times 24, in fixed
        // point); the map height must be nonzero. 0% gives offset 40, 50% gives 10 and 100% gives
        // -20.
        int i = (int)((motion.getY() * 100L) / (long)(courseMap.getMap().getStage().getMapHeight() * 24 << 12));
        scrollOffsets[1] = (i * -60) / 100 + 40;
    }

    private void updateParticles()
    {
        for (int i = 0; i < particleX.length; i++)
        {
            // Particles move left at 120% of the camera step, faster than the course.
            particleX[i] = particleX[i] - (motion.getStepX() * 120L) / 100L;
            // The fall per frame is 8192 times 61% to 99%, from 4997 to 8110, about 1.2 to 2
            // pixels; the camera's vertical step is then taken off.
            particleY[i] = particleY[i] + (long)(8192 * (0 + 100 + (random.nextInt() % 20 - 20)) / 100);
            particleY[i] = particleY[i] - motion.getStepY();
            if (particleX[i] < 0L)
                particleX[i] = ((long)(this.delay << 12) - particleX[i]) + (long)(random.nextInt() % 20 << 12);
            if (particleY[i] >= (long)(this.limit << 12))
                particleY[i] = (long)(0 - random.nextInt() % 20 << 12);
            else
            if (particleY[i] < 0L)
                particleY[i] += this.limit << 12;
        }

    }

    private void updateCounters()
    {
        // Both counters reset on the first frame without a boost, so the marker animation restarts
        // each time.
        if (runner.isBoosting() && runner.isActive())
            airTime++;
        else
            airTime = 0;
        if (mode == 2)
            if (partnerRunner.isBoosting())
                blinkCount++;
            else
                blinkCount = 0;
    }

    public final void draw(Graphics gx, Painter painter)
    {
        if (!initialized)
            return;
        // States 0 and 1 draw nothing; 2 and 3 draw only the blinking ready image; from 4 on the
        // full scene is drawn.
        if (currentState != 2 && currentState != 3)
        {
            if (currentState >= 4)
            {
                ImageResource image = courseMap.getStartMarker();
                // The vertical offset is in pixels, so the colour bands above and below the tiled
                // image are sized from it directly.
                if (scrollOffsets[1] > 0L)
                {
                    Painter.setColor(gx, courseMap.getPosition()[0]);
                    painter.fillRect(gx, 0, 0, delay, (int)scrollOffsets[1]);
                }
                int i;
                if ((i = (int)scrollOffsets[1] + image.getImage().getHeight()) < limit)
                {
                    Painter.setColor(gx, courseMap.getPosition()[1]);
                    painter.fillRect(gx, 0, i, delay, limit - i);
                }
                // Enough tiles to cover from the offset to the right edge. With delay 240, offset
                // -50 and width 120, (290 / 120) + 1 gives 3 tiles, at -50, 70 and 190.
                int j = ((delay - (int)(scrollOffsets[0] >> 12)) / image.getImage().getWidth()) + 1;
                for (int k = 0; k < j; k++)
                    painter.drawImageAligned(gx, image.getImage(), (int)(scrollOffsets[0] >> 12) + k * image.getImage().getWidth(), (int)scrollOffsets[1], 0);

                // Course layers 4, 3 and 2 are drawn behind the karts, and the end marker and
                // layers 1 and 0 in front; the particles go on top of all of them.
                courseMap.draw(gx, painter, motion, 4);
                courseMap.draw(gx, painter, motion, 3);
                courseMap.draw(gx, painter, motion, 2);
                if (mode == 2)
                    partnerRunner.draw(gx, painter, motion);
                runner.draw(gx, painter, motion);
                courseMap.drawEnd(gx, painter, motion);
                courseMap.draw(gx, painter, motion, 1);
                courseMap.draw(gx, painter, motion, 0);
                Painter.setColor(gx, 0xffffff);
                for (int l = 0; l < particleX.length; l++)
                    painter.fillRect(gx, (int)(particleX[l] >> 12), (int)(particleY[l] >> 12), 2, 2);

                StageMap layout = courseMap.getMap().getStage();
                // The subtraction binds before the shift, so this centres a 240-pixel HUD. For
                // example, delay 320 gives 40.
                int hudLeft = delay - 240 >> 1;
                painter.drawImageFlipped(gx, goalImage.getImage(), level.getMapByte(5, 0), level.getMapByte(5, 1), level.getMapByte(5, 2), level.getMapByte(5, 3), 0, delay >> 1, 20, 12);
                // Length of the course in pixels, used for the progress markers.
                int courseLength = (layout.getLastColumn() - layout.getCursor()) * 24;
                int markerFrame;
                if (mode == 2)
                {
                    if (currentState >= 8)
                        displayedBest = (int)((partnerRunner.getX() >> 12) - (long)(layout.getCursor() * 24));
                    if (displayedBest < 0)
                        displayedBest = 0;
                    if (displayedBest > courseLength)
                        displayedBest = courseLength;
                    // (count % 8) / 2 runs 0, 0, 1, 1, 2, 2, 3, 3, and the 3 becomes 1, so the
                    // frames cycle 0, 0, 1, 1, 2, 2, 1, 1.
                    if ((markerFrame = (blinkCount % 8) / 2) > 2)
                        markerFrame %= 2;
                    // The progress marker travels 158 pixels, proportional to distance over course
                    // length. This divides by courseLength, so the course must be longer than zero columns.
                    painter.drawImageFlipped(gx, goalImage.getImage(), level.getMapByte(7, 0) + level.getMapByte(7, 2) * markerFrame, level.getMapByte(7, 1), level.getMapByte(7, 2), level.getMapByte(7, 3), 0, (delay >> 1) - (level.getMapByte(5, 2) >> 1) + 9 + (158 * displayedBest) / courseLength, 30, 12);
                }
                // Progress in pixels past the cursor column. With a course of 2400 pixels, 1200
                // pixels of progress puts the marker 79 pixels along its 158-pixel track.
                if (currentState == 8 || currentState == 9)
                    displayedScore = (int)((runner.getX() >> 12) - (long)(layout.getCursor() * 24));
                if (displayedScore < 0)
                    displayedScore = 0;
                if (displayedScore > courseLength)
                    displayedScore = courseLength;
                if ((markerFrame = (airTime % 8) / 2) > 2)
                    markerFrame %= 2;
                // In mode 2 the player's marker sits at y 10, above the partner's at 30; otherwise
                // it is at 20.
                painter.drawImageFlipped(gx, goalImage.getImage(), level.getMapByte(6, 0) + level.getMapByte(6, 2) * markerFrame, level.getMapByte(6, 1), level.getMapByte(6, 2), level.getMapByte(6, 3), 0, (delay >> 1) - (level.getMapByte(5, 2) >> 1) + 9 + (158 * displayedScore) / courseLength, mode != 2 ? 20 : 10, 12);
                painter.drawImageFlipped(gx, goalImage.getImage(), level.getMapByte(3, 0), level.getMapByte(3, 1), level.getMapByte(3, 2), level.getMapByte(3, 3), 0, hudLeft + 1, limit - 1, 1);
                Drawing.drawNumber(gx, painter, context, cursorImage, 17, runner.getHitCount(), 2, hudLeft + 33, limit - 4, 1);
                long speed = runner.getSpeed();
                Drawing.drawSpeedBars(gx, painter, context, goalImage, delay - hudLeft, limit, speed);
                int iconRow = runner.isBoosting() ? 9 : 8;
                painter.drawImageFlipped(gx, goalImage.getImage(), level.getMapByte(iconRow, 0), level.getMapByte(iconRow, 1), level.getMapByte(iconRow, 2), level.getMapByte(iconRow, 3), 0, delay - hudLeft - 1, limit - 20, 3);
                // Only one car effect is drawn. States 8 and 9 win over states 3 and 4, and the
                // trail or gear pair shows only at speed of at least 0xb000 without boost and
                // before the end.
                if (runner.getState() == 8 || runner.getState() == 9)
                    Drawing.drawCarMarker(gx, painter, context, goalImage, runner, motion, courseMap, idleFrames);
                else
                if (runner.getState() == 3 || runner.getState() == 4)
                    Drawing.drawCarIcon(gx, painter, context, goalImage, runner, motion, idleFrames);
                else
                if (!runner.isBoosting() && speed >= 0xb000L && !runner.isPastEnd())
                    if (successStreak < 30)
                        Drawing.drawCarTrail(gx, painter, context, goalImage, runner, motion, successStreak);
                    else
                        Drawing.drawGearPair(gx, painter, context, goalImage, delay - hudLeft, limit, successStreak);
            }
        } else
        if (timer % 4 >= 2)
        {
            // Ready image from row 18, shown on 2 frames of every 4 while the timer counts down.
            painter.drawImageFlipped(gx, cursorImage.getImage(), level.getMapByte(18, 0), level.getMapByte(18, 1), level.getMapByte(18, 2), level.getMapByte(18, 3), 0, delay >> 1, limit >> 1, 12);
        }
        if (currentState == 4 || currentState == 5)
            painter.drawImageFlipped(gx, cursorImage.getImage(), level.getMapByte(13, 0), level.getMapByte(13, 1), level.getMapByte(13, 2), level.getMapByte(13, 3), 0, panelX, panelY, 12);
        // Only the goal panel stores panelY in fixed point.
        if (currentState == 12 || currentState == 13)
            painter.drawImageFlipped(gx, cursorImage.getImage(), level.getMapByte(14, 0), level.getMapByte(14, 1), level.getMapByte(14, 2), level.getMapByte(14, 3), 0, panelX, panelY >> 12, 12);
        if (currentState == 14 || currentState == 15)
            painter.drawImageFlipped(gx, cursorImage.getImage(), level.getMapByte(15, 0), level.getMapByte(15, 1), level.getMapByte(15, 2), level.getMapByte(15, 3), 0, panelX, panelY, 12);
        if (menuOpen)
        {
            int rowY = 33;
            // The frame starts 4 pixels left of the buttons and is 190 wide, so at offset 186 it
            // ends at x 0 and is fully hidden.
            Drawing.drawFramedRect(gx, painter, -4 - menuOffset, 33, 190, 138);
            for (int index = 0; index < menuItems.length; index++)
            {
                // rowY grows by 13 before each entry and 12 after, placing entries at 46, 71, 96,
                // 121 and 146.
                rowY += 13;
                Drawing.drawToggleButton(gx, painter, context, titleImage, titleImage, menuItems[index], 0 - menuOffset, rowY, 130, menuSelector.getIndex() == index, menuSelector.getIndex() == index ? -menuBlink : 0, false);
                if (menuItems[index] == 25 || menuItems[index] == 26 || menuItems[index] == 27)
                {
                    // Only entries 25, 26 and 27 carry a value: the lives and bombs numbers, or a
                    // sound icon from row 30 or 31.
                    Drawing.drawSpinner(gx, painter, context, titleImage, 136 - menuOffset, rowY, 38, menuSelector.getIndex() == index);
                    switch (menuItems[index])
                    {
                    case 25:
                        Drawing.drawNumber(gx, painter, context, titleImage, 29, level.getLives(), 2, 148 - menuOffset, rowY + 1, 0);
                        break;

                    case 26:
                        Drawing.drawNumber(gx, painter, context, titleImage, 29, level.getBombs(), 2, 148 - menuOffset, rowY + 1, 0);
                        break;

                    case 27:
                    {
                        int soundRow = level.isSoundOn() ? 30 : 31;
                        painter.drawImageFlipped(gx, titleImage.getImage(), level.getMapByte(soundRow, 0), level.getMapByte(soundRow, 1), level.getMapByte(soundRow, 2), level.getMapByte(soundRow, 3), 0, 146 - menuOffset, rowY + 1, 0);
                        break;
                    }
                    }
                }
                rowY += 12;
            }

        }
    }
}
