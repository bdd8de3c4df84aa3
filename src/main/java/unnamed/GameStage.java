/*
 * Drives one playable stage as a frame-by-frame state machine in update, while draw paints
 * whatever the states have built. States 0 and 1 load the stage controller, kart, camera, HUD
 * images and text, one step per call. States 2 to 5 place the kart and wait for the screen effect
 * and for the kart to reach the camera line. States 7 to 9 run the replayed drive and show text
 * groups at trigger positions, 12 and 13 pause after the kart passes the end, and 10 and 11 close
 * the stage and hand control back to the scene stack.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

import gmode.framework.GmApplication;

import java.util.Vector;

public final class GameStage extends BaseScene
    implements GameUtil, SpawnTable, ItemGroupTable, ParamDefaults
{

    public final void reset()
    {
        super.reset();
    }

    public final void dispose()
    {
        super.dispose();
        if(cursorImage != null)
        {
            cursorImage.release();
            cursorImage = null;
        }
        if(hudImage != null)
        {
            hudImage.release();
            hudImage = null;
        }
        if(digitImage != null)
        {
            digitImage.release();
            digitImage = null;
        }
        if(iconImage != null)
        {
            iconImage.release();
            iconImage = null;
        }
        if(camera != null)
        {
            camera.detach();
            camera = null;
        }
        if(player != null)
        {
            player.release();
            player = null;
        }
        if(stageData != null)
        {
            stageData.release();
            stageData = null;
        }
        if(textData != null)
        {
            textData.release();
            textData = null;
        }
    }

    /**
     * Many cases end without break, so after setNextState the following case's code also runs in
     * the same call. Key 21 in states 5, 7 and 9 leads to the exit path in state 10.
     */
    public final void update(int key, int released, int held)
    {
        super.update(key, released, held);
        switch(currentState)
        {
        case 0:
            setNextState(1, true);

        case 1:
            boolean complete = false;
            ResourceLoader hud = context.getResources();
            // step advances by at most one per call, so loading spreads over at least six calls.
            // Step 1 repeats until both the stage controller and the kart report readiness.
            switch(step)
            {
            default:
                break;

            case 0:
                stageData = new StageController(context);
                player = new Kart(context, stageData, 0, 0);
                camera = new Camera(context, stageData);
                camera.attach(player);
                step++;
                break;

            case 1:
                int loaded = 1;
                if(!stageData.update())
                    loaded = 0;
                if(!player.isReady())
                    loaded = 0;
                if(loaded != 0)
                    step++;
                break;

            case 2:
                cursorImage = hud.loadImage("c", 0, 0);
                // The course row picks image coordinates for the two HUD images through the points
                // table.
                int course = stageData.getMap().getStage().getCount();
                int courseRow[] = GameUtil.routes[course];
                hudImage = hud.loadImage("m", GameUtil.points[courseRow[1]][0], GameUtil.points[courseRow[1]][1]);
                digitImage = hud.loadImage("m", GameUtil.points[courseRow[2]][0], GameUtil.points[courseRow[2]][1]);
                iconImage = hud.loadImage("i", 2, 0);
                step++;
                break;

            case 3:
                textData = hud.loadText("h");
                step++;
                break;

            case 4:
                level.getPlayback().loadFromEngine(99);
                step++;
                break;

            case 5:
                complete = true;
                break;
            }
            // On reaching step 5, the frame interval, which has been 1 since the constructor, is
            // set to 60.
            if(complete)
            {
                ((GmApplication)app).setFrameInterval(60);
                ready = true;
                setNextState(2, true);
            }
            break;

        case 2:
            input.requestSlot(2);
            context.getEffects().setMode(2);
            long startY = stageData.computeSpan(0, 0);
            player.reset();
            player.setPosition(0x78000L, startY);
            player.launch(false);
            player.setActive(true);
            level.getPlayback().rewind();
            camera.reset();
            // The addition binds before the shift, so this is (margin + 120) << 12, the same scale
            // as the kart start X of 0x78000, which is 120 << 12.
            camera.setX(camera.getMargin() + 120 << 12);
            camera.setFollow(true);
            camera.setY(startY);
            camera.clearStep(0L);
            stageData.activate();
            safeCount = 0;
            missCount = 0;
            stageIndex = 0;
            lineIndex = 0;
            tick = 0;
            messages.removeAllElements();
            setNextState(3, true);

        case 3:
            if(context.getEffects().getMode() == 0)
                setNextState(4, true);
            break;

        case 4:
            setSoftLabels(4, 0);
            setNextState(5, true);

        case 5:
            player.update(0);
            if(player.getX() >= camera.getX())
            {
                setNextState(6, true);
            } else
            if(key == 21)
            {
                input.queueSlot(10);
                setNextState(10, true);
            }
            break;

        case 6:
            // Kart X is shifted down by 12 bits and divided by the 24-pixel tile size to give the
            // column passed to setCursor.
            stageData.getMap().getStage().setCursor((int)((player.getX() >> 12) / 24L));
            player.setAccelerating(true);
            setNextState(7, true);

        case 7:
            player.update(level.getPlayback().playbackInput());
            camera.update();
            stageData.stepSprites();
            stageData.handleInput(camera);
            // safeCount counts consecutive frames at speed 45056 or more without boosting.
            // missCount counts consecutive frames with the kart in state 8 or 9. draw uses both to
            // choose and time its hint.
            if(player.isBoosting() || player.getSpeed() < 45056L)
                safeCount = 0;
            else
                safeCount++;
            if(player.getState() == 8 || player.getState() == 9)
                missCount++;
            else
                missCount = 0;
            if(player.isPastEnd() && player.getState() == 1)
                setNextState(12, true);
            // Column 0 of the current GROUP_DATA row is the playback log position that opens that
            // group. The first group also stops the camera from following the kart.
            if(level.getPlayback().getLogPos() == ItemGroupTable.GROUP_DATA[stageIndex][0])
            {
                setNextState(8, true);
                if(stageIndex == 0)
                    camera.setFollow(false);
            } else
            if(key == 21)
            {
                input.queueSlot(10);
                setNextState(10, true);
            }
            break;

        case 8:
            tick = 0;
            for(int i = 0; i < ItemGroupTable.GROUP_DATA[stageIndex].length - 1; i++)
                messages.addElement(textData.getLine(ItemGroupTable.GROUP_DATA[stageIndex][i + 1]));

            setNextState(9, true);

        case 9:
            tick++;
            if(key == 21)
            {
                input.queueSlot(10);
                setNextState(10, true);
            } else
            if(key != -1)
            {
                // Any key other than -1 and 21 advances one line. After the last line the group is
                // cleared; passing the final group ends the stage through state 10 instead of
                // resuming the drive.
                lineIndex++;
                if(messages.size() == lineIndex)
                {
                    messages.removeAllElements();
                    stageIndex++;
                    lineIndex = 0;
                    tick = 0;
                    if(stageIndex == ItemGroupTable.GROUP_DATA.length)
                        setNextState(10, true);
                    else
                        setNextState(7, true);
                }
            }
            break;

        case 10:
            setSoftLabels(0, 0);
            context.getEffects().setMode(3);
            player.setActive(false);
            setNextState(11, true);

        case 11:
            player.update(0);
            stageData.handleInput(camera);
            // The stage is left only when the effect reports mode 1. The input is reset and the
            // scene stack cleared before scene 3 is pushed.
            if(context.getEffects().getMode() == 1)
            {
                input.reset();
                parent.clearAll();
                parent.push(3);
            }
            break;

        case 12:
            player.setActive(false);
            // blinkTimer is also decremented at the end of this call, so without key 20 the move
            // to state 8 happens on the sixteenth call after entering state 12.
            blinkTimer = 15;
            setNextState(13, true);

        case 13:
            if(key == 20)
                blinkTimer = 0;
            if(blinkTimer == 0)
                setNextState(8, true);
            break;

        default:
            break;
        }
        if(blinkTimer > 0)
            blinkTimer--;
    }

    public final void draw(Graphics g, Painter painter)
    {
        if(!ready)
            return;
        Painter.setColor(g, 0xB7FAFF);
        // super.delay and super.limit are used as the screen width and height here and for the HUD
        // positions below.
        painter.fillRect(g, 0, 0, super.delay, super.limit);
        // Layers 4, 3 and 2 are drawn behind the kart and layers 1 and 0 over it, with drawEnd in
        // between.
        stageData.draw(g, painter, camera, 4);
        stageData.draw(g, painter, camera, 3);
        stageData.draw(g, painter, camera, 2);
        player.draw(g, painter, camera);
        stageData.drawEnd(g, painter, camera);
        stageData.draw(g, painter, camera, 1);
        stageData.draw(g, painter, camera, 0);

        player.drawEffects(g, painter, camera);
        // Each HUD sprite takes four source values from columns 0 to 3 of one row of
        // level.getMapByte: row 3 here, 8 or 9 for the boost icon, and 71 for the message cursor.
        painter.drawImageFlipped(g, hudImage.getImage(), level.getMapByte(3, 0), level.getMapByte(3, 1), level.getMapByte(3, 2), level.getMapByte(3, 3), 0, 1, super.limit - 1, 1);
        Drawing.drawNumber(g, painter, context, digitImage, 17, player.getHitCount(), 2, 33, super.limit - 4, 1);
        long playerXY = player.getSpeed();
        Drawing.drawSpeedBars(g, painter, context, hudImage, super.delay, super.limit, playerXY);
        int iconIndex = 8;
        if(player.isBoosting())
            iconIndex = 9;
        painter.drawImageFlipped(g, hudImage.getImage(), level.getMapByte(iconIndex, 0), level.getMapByte(iconIndex, 1), level.getMapByte(iconIndex, 2), level.getMapByte(iconIndex, 3), 0, super.delay - 1, super.limit - 20, 3);
        // At most one kart hint is drawn: a marker in states 8 and 9, an icon in 3 and 4, or, when
        // fast, not boosting and not past the end, a trail for the first 30 frames of safeCount
        // and a gear pair after that.
        if(player.getState() == 8 || player.getState() == 9)
            Drawing.drawCarMarker(g, painter, context, hudImage, player, camera, stageData, missCount);
        else
        if(player.getState() == 3 || player.getState() == 4)
            Drawing.drawCarIcon(g, painter, context, hudImage, player, camera, missCount);
        else
        if(!player.isBoosting() && playerXY >= 45056L && !player.isPastEnd())
        {
            if(safeCount < 30)
                Drawing.drawCarTrail(g, painter, context, hudImage, player, camera, safeCount);
            else
                Drawing.drawGearPair(g, painter, context, hudImage, super.delay, super.limit, safeCount);
        }
        if(messages.size() > 0)
        {
            Drawing.drawFramedRect(g, painter, -4, 12, super.delay + 8, 43);
            Painter.setColor(g, 0xFFFFFF);
            Drawing.drawLines(g, painter, (String)messages.elementAt(lineIndex), 22, 20, 16);
            // (tick % 6) / 2 cycles 0, 0, 1, 1, 2, 2, moving the cursor down by up to two pixels.
            painter.drawImageFlipped(g, iconImage.getImage(), level.getMapByte(71, 0), level.getMapByte(71, 1), level.getMapByte(71, 2), level.getMapByte(71, 3), 0, 216, 37 + (tick % 6) / 2, 0);
        }
    }

    public GameStage(SceneStack parent)
    {
        super(parent);
        ready = false;
        messages = new Vector();
        context.setDisplaySize(240, 240);
        ((GmApplication)app).setFrameInterval(1);
        stageData = null;
        player = null;
        camera = null;
        step = 0;
    }

    private ImageResource cursorImage;
    private StageController stageData;
    private Kart player;
    private Camera camera;
    private ImageResource hudImage;
    private ImageResource digitImage;
    private ImageResource iconImage;
    private TextData textData;
    /**
     * Loading step inside state 1, running from 0 to 5.
     */
    private int step;
    private int safeCount;
    private int missCount;
    private int stageIndex;
    private int lineIndex;
    /**
     * tick is reset when a text group starts and counts calls while it is shown, driving the
     * cursor bob.
     */
    private int tick;
    private int blinkTimer;
    private java.util.Vector messages;
    /**
     * ready stays false until loading completes, and draw paints nothing before that.
     */
    private boolean ready;
    private boolean paused = false;
}
