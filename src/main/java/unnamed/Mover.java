/*
 * Slides an image layer with an AnimationPlayer from a start point to a target, and can draw a
 * message box for a single frame. begin loads both and must come before sendInput; update and draw
 * do nothing until a layer is loaded. moveTo fixes the per-frame step once, so the motion is
 * linear, and on arrival phase becomes 2. When holdAtEnd is false, setActive(false) then resets
 * the position and phase to 0 in the same call, so callers only see phase 2 after a held move.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

public final class Mover {
    private GameScreen context;
    private int phase;
    private int x, y;
    private int targetX, targetY;
    private int stepX, stepY;
    private boolean active, holdAtEnd;
    private String message;
    private ImageResource layer;
    private AnimationPlayer input;

    public Mover(GameScreen context) {
        this.context = context;

        message = null;
        layer = null;
        input = null;

        phase = 0;
        setActive(false);
    }

    /**
     * The busy loop blocks until the animation has fully loaded.
     */
    public final void begin(int index, String infoPath, String imagePath, int frames) {
        layer = context.getResources().loadImage("i", index, 0);
        input = new AnimationPlayer(context, infoPath, imagePath, frames);

        while (!input.advanceLoad());
    }

    public final void stop() {
        if (layer != null) {
            layer.release();
            layer = null;
        }

        if (input != null) {
            input.release();
            input = null;
        }
    }

    public final int getPhase() {
        return phase;
    }

    public final void setActive(boolean value) {
        active = value;

        if (!value) {
            y = 0;
            x = 0;
            phase = 0;
        }
    }

    public final boolean isActive() {
        return active;
    }

    public final void moveTo(int startX, int startY, int endX, int endY, boolean value) {
        message = null;

        x = startX;
        y = startY;

        targetX = endX;
        targetY = endY;

        // Each step covers 35% of the distance, e.g. 0 to 100 moves 35 per frame; under 3 pixels
        // the step would be 0, so it is the whole distance.
        stepX = ((targetX - x) * 35) / 100;
        stepY = ((targetY - y) * 35) / 100;
        if (stepX == 0) {
            stepX = targetX - x;
        }
        if (stepY == 0) {
            stepY = targetY - y;
        }

        holdAtEnd = value;

        setActive(true);
    }

    public final void sendInput(int value) {
        input.playTrack(value, false);
    }

    public final void update() {
        if (active && (layer != null)) {
            int value;

            if (x != targetX) {
                value = targetX - x;
                x += stepX;

                // value is the distance left before the step, and a sign change means overshoot,
                // so x snaps to the target. With a step of 35 from 0 to 100, x goes 35, 70, 105
                // and is clamped to 100 on the third frame.
                if (((targetX - x) * value) < 0) {
                    x = targetX;
                }
            }

            if (y != targetY) {
                value = targetY - y;
                y += stepY;

                if (((targetY - y) * value) < 0) {
                    y = targetY;
                }
            }

            if ((x == targetX) && (y == targetY)) {
                phase = 2;

                setActive(holdAtEnd);
            }

            input.stepFrame();
        }
    }

    /**
     * Jumps straight to the target; the next update then sees arrival and sets phase 2.
     */
    public final void snapToTarget() {
        x = targetX;
        y = targetY;
    }

    public final void setMessage(String value) {
        message = value;
    }

    public final void draw(Graphics g, Painter p) {
        if (active && (layer != null)) {
            if (message != null) {
                Drawing.drawMessageBox(g, p, context, layer, message);
                // The message is dropped after one draw, so it must be set again on every frame to
                // stay visible.
                message = null;
            }

            // x is relative to an area 240 wide centred on the display; on a display 240 wide the
            // offset is 0.
            input.drawAt(g, p, layer, ((context.getDisplayWidth() - 240) / 2) + x, y);
        }
    }
}
