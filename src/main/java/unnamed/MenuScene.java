/*
 * Runs a title menu of five options: three with optionLocks 0 and two with 240. Two animated
 * characters scroll across the screen, and a Mover panel shows help text. update is a state
 * machine: state 0 loads and sets up, state 1 handles keys, and states 2 to 5 slide the panel out,
 * then wait for the effects mode to reach 1 before replacing the scene stack with scene 8 or 9.
 * Chosen stages are written to level, and other scenes are pushed onto parent.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

public final class MenuScene
extends BaseScene
implements StageTables, ParamDefaults {
    private ImageResource titleSprite, bgSprite, choiceSprite, choiceAltSprite;
    private AnimationPlayer leftChar, rightChar;
    private TextData imageSet;
    private int scrollX, pulse, timer;
    private boolean canSkip;
    private CyclicIndex selection;

    /**
     * The three arrays are parallel and indexed by selection: the option code, the value passed to
     * drawToggleButton that also tells the two groups apart, and the row y.
     */
    private final int[] optionCodes = { 46, 47, 48, 50, 51 };
    private final int[] optionLocks = { 0, 0, 0, 240, 240 };
    private final int[] optionYs = { 46, 71, 96, 46, 71 };

    public MenuScene(SceneStack stack) {
        super(stack);

        context.setDisplaySize(240, 240);
    }

    public final void reset() {
        super.reset();
        context.setDebugMode(true);
        ResourceLoader loader;

        loader = context.getResources();

        titleSprite = loader.loadImage("i", 1, 0);
        bgSprite = loader.loadImage("i", 2, 0);
        choiceSprite = loader.loadImage("c", 0, 0);
        choiceAltSprite = loader.loadImage("e", 4, 0);

        leftChar = new AnimationPlayer(context, "cg0", "cs0", 37);
        rightChar = new AnimationPlayer(context, "eg4", "es4", DEFAULTS[4]);
        
        imageSet = loader.loadText("m");
        scrollX = -20;

        pulse = 0;
        timer = 0;

        // Skipping with key 22 is offered only when level has enough flags and at least 20 maxed
        // entries.
        canSkip = level.hasEnoughFlags() && level.countMaxed() >= 20;

        selection = new CyclicIndex(optionCodes.length);
    }

    public final void resume() {
        super.resume();

        scrollX = -20;
        timer = 30;
        pulse = 0;

        Mover mover;
        
        if (!(mover = context.getMover()).isActive()) {
            mover.moveTo(240, 252, 135, 252, true);
        }
    }

    /**
     * Releases each loaded resource once and nulls it, so a second dispose skips them.
     */
    public final void dispose() {
        super.dispose();
        
        if (titleSprite != null) {
            titleSprite.release();
            titleSprite = null;
        }

        if (bgSprite != null) {
            bgSprite.release();
            bgSprite = null;
        }

        if (choiceSprite != null) {
            choiceSprite.release();
            choiceSprite = null;
        }

        if (choiceAltSprite != null) {
            choiceAltSprite.release();
            choiceAltSprite = null;
        }

        if (leftChar != null) {
            leftChar.release();
            leftChar = null;
        }

        if (rightChar != null) {
            rightChar.release();
            rightChar = null;
        }
        
        if (imageSet != null) {
            imageSet.release();
            imageSet = null;
        }

        selection = null;
    }
    
    public final void update(int key, int released, int held) {
        super.update(key, released, held);

        Mover mover = context.getMover();
        
        // Cases 0, 2 and 4 have no break, so each runs on into the next case in the same frame.
        switch (currentState) {
            // ************************
            // * Menu initialization. *
            // ************************

            case 0: {
                // Set-up runs once: the soft labels show 8 only when skipping is allowed, and the
                // busy loops below load both characters fully before their tracks start.
                setSoftLabels(4, (canSkip ? 8 : 0));

                while (!leftChar.advanceLoad());
                while (!rightChar.advanceLoad());

                leftChar.playTrack(13, false);
                rightChar.playTrack(4, false);

                context.getEffects().setMode(0);

                mover.sendInput(0);

                if (!mover.isActive()) {
                    mover.moveTo(240, 252, 135, 252, true);
                }

                // A pending ready flag selects index 4. Otherwise the stage number becomes the
                // index, with stage 3 moved to 4: index 3 holds option 50, which sets no stage,
                // and option 51 at index 4 is the one that sets stage 3.
                if (level.isReady()) {
                    level.clearReady(false);

                    selection.setIndex(4);
                } else {
                    int stage = level.getStage();

                    if (stage == 3) {
                        stage++;
                    }

                    selection.setIndex(stage);
                }

                timer = 30;

                input.requestSlot(0);

                setNextState(1, true);
            }

            // ************************
            // * Menu update routine. *
            // ************************

            case 1: {
                // pulse climbs from 0 to 3 after each selection change, and draw passes 8 - pulse
                // for the selected button, so that value goes from 8 to 5.
                if (pulse < 3) {
                    pulse++;
                }

                if (key == 20) {
                    switch (optionCodes[selection.getIndex()]) {
                        case 46: {
                            level.setStage(0);

                            parent.push(4);

                            input.queueSlot(9);
                            
                            break;
                        }
                        // Stages 1 and 2 open only once the stage before them is cleared;
                        // otherwise slot 10 is queued and the menu stays.
                        case 47: {
                            if (level.isStageOneCleared()) {
                                level.setStage(1);

                                parent.push(4);

                                input.queueSlot(9);
                            } else {
                                input.queueSlot(10);
                            }
                            
                            break;
                        }
                        case 48: {
                            if (level.isStageTwoCleared()) {
                                level.setStage(2);

                                parent.push(4);

                                input.queueSlot(9);
                            } else {
                                input.queueSlot(10);
                            }
                            
                            break;
                        }
                        case 50: {
                            parent.push(7);

                            input.queueSlot(9);
                            
                            break;
                        }
                        // Option 51 pushes no scene; it leaves the menu through state 2 into scene
                        // 8.
                        case 51: {
                            level.setStage(3);

                            input.queueSlot(9);

                            setNextState(2, true);
                            
                            break;
                        }
                    }
                } else if (key == 17) {
                    input.queueSlot(11);

                    selection.previous();

                    pulse = 0;
                    timer = 0;
                } else if (key == 19) {
                    input.queueSlot(11);

                    selection.next();

                    pulse = 0;
                    timer = 0;
                } else if ((key == 18) && ((selection.getIndex() == 0) || (selection.getIndex() == 1))) {
                    input.queueSlot(11);

                    int index = selection.getIndex() + 3;

                    if (index >= optionCodes.length) {
                        index = optionCodes.length - 1;
                    }

                    selection.setIndex(index);

                    pulse = 0;
                    timer = 0;
                } else if ((key == 16) && (optionLocks[selection.getIndex()] != 0)) {
                    input.queueSlot(11);

                    selection.setIndex(selection.getIndex() - 3);

                    pulse = 0;
                    timer = 0;
                } else if (key == 21) {
                    level.setStage(0);

                    input.queueSlot(10);

                    // Key 21 drops the whole scene stack and starts again at scene 2 with stage 0.
                    parent.clearAll();
                    parent.push(2);
                } else if (canSkip && (key == 22)) {
                    level.setStage(0);

                    input.queueSlot(9);

                    setNextState(4, true);
                }

                advanceAnimation();

                break;
            }

            // **********************************
            // * Leave the menu for scene 8.    *
            // **********************************

            case 2: {
                setSoftLabels(0, 0);

                // The panel slides back from 135 to 240 without holding, so the Mover deactivates
                // when it arrives. Effects mode 3 starts, and state 3 polls it on each frame until
                // it reads 1.
                mover.moveTo(135, 252, 240, 252, false);

                context.getEffects().setMode(3);

                setNextState(3, true);
            }
            case 3: {
                advanceAnimation();

                if (context.getEffects().getMode() == 1) {
                    input.reset();

                    parent.clearAll();
                    parent.push(8);
                }

                break;
            }

            // **********************************
            // * Leave the menu for scene 9.    *
            // **********************************

            case 4: {
                setSoftLabels(0, 0);

                mover.moveTo(135, 252, 240, 252, false);

                context.getEffects().setMode(3);

                setNextState(5, true);
            }
            case 5: {
                advanceAnimation();

                if (context.getEffects().getMode() == 1) {
                    input.reset();

                    parent.clearAll();
                    parent.push(9);
                }

                break;
            }
        }

        // Help text is set again on every frame once the panel has arrived, because Mover.draw
        // drops its message after drawing it once.
        if (mover.getPhase() == 2) {
            if (timer > 0) {
                timer--;
            }

            if (currentState < 2) {
                if (timer == 0) {
                    int imageIndex;
                    final int[] levelUnlocks = { 1, 2, 4, 5, 6 };
            
                    if ((optionCodes[selection.getIndex()] == 47) && !level.isStageOneCleared()) {
                        imageIndex = 3;
                    } else if ((optionCodes[selection.getIndex()] == 48) && !level.isStageTwoCleared()) {
                        imageIndex = 3;
                    } else {
                        imageIndex = levelUnlocks[selection.getIndex()];
                    }

                    mover.setMessage(imageSet.getLine(imageIndex));
                } else {
                    mover.setMessage(imageSet.getLine(0));
                }
            }
        }
    }

    private void advanceAnimation() {
        leftChar.stepFrame();
        rightChar.stepFrame();

        scrollX += 8;

        // scrollX moves 8 per frame from -20 and wraps once it passes 480, so one pass takes 63
        // frames.
        if (scrollX > 480) {
            scrollX = -20;
        }
    }

    public final void draw(Graphics g, Painter p) {
        Drawing.drawFrame(g, p, context, titleSprite, bgSprite, 45);

        for (int i = 0; i < optionCodes.length; i++) {
            int value;

            // Locked stage options are drawn with code 52 in place of their own.
            if ((optionCodes[i] == 47) && !level.isStageOneCleared()) {
                value = 52;
            } else if ((optionCodes[i] == 48) && !level.isStageTwoCleared()) {
                value = 52;
            } else {
                value = optionCodes[i];
            }

            Drawing.drawToggleButton(g, p, context, choiceSprite, bgSprite, value, optionLocks[i], optionYs[i], 110, selection.getIndex() == i, ((selection.getIndex() == i) ? (8 - pulse) : 8), optionLocks[i] != 0);
        }

        // The strip's source rectangle comes from level map bytes (69, 0) to (69, 3); it is drawn
        // unflipped at x equal to half of delay plus 15, and y 68.
        p.drawImageFlipped(g, bgSprite.getImage(), level.getMapByte(69, 0), level.getMapByte(69, 1), level.getMapByte(69, 2), level.getMapByte(69, 3), 0, ((super.delay >> 1) + 15), 68, 0);

        // Both characters share scrollX and sit 2 pixels below limit minus map byte (40, 3).
        leftChar.drawAt(g, p, choiceSprite, scrollX, (super.limit - level.getMapByte(40, 3)) + 2);
        rightChar.drawAt(g, p, choiceAltSprite, scrollX, (super.limit - level.getMapByte(40, 3)) + 2);
    }
}
