/*
 * Follows a Kart in fixed point with 12 fractional bits, moving by an eased step on each update
 * and exposing the steps it took. attach must come before update, because update reads the target
 * unless a snap was requested; after requestSnap, update only lets the last steps decay.
 * Horizontally the camera keeps a lead that grows with the kart's speed. Vertically it eases down
 * faster than up, and once the kart is past the end it settles on a floor taken from the terrain.
 */
package unnamed;

public final class Camera
implements GameUtil, SpawnTable {
    private GameScreen game;
    private StageController terrain;
    private Kart target;
    private long x, y, smoothX, stepX, stepY;
    private int margin, offset;
    private long frameWidth, frameHeight;
    private boolean follow, snapping, first, snapRequested;
    
    public Camera(GameScreen game, StageController terrain) {
        this.game = game;
        this.terrain = terrain;
    }

    public final void reset() {
        // margin is 10% of the display width, e.g. 24 for a display 240 wide.
        margin = ((game.getDisplayWidth() * 10) / 100);
        offset = 150;
        
        frameWidth = game.getDisplayWidth();
        frameHeight = game.getDisplayHeight();
        
        x = 0;
        y = 0;
        
        smoothX = 0;
        stepX = 0;
        stepY = 0;
        
        follow = false;
        snapping = false;
        first = true;
        snapRequested = false;
    }

    public final void detach() {
        target = null;
        terrain = null;
    }

    public final void attach(Kart kart) {
        target = kart;
        x = target.getX();
        y = target.getY();
    }

    public final long getX() {
        return x;
    }

    public final long getY() {
        return y;
    }

    public final void setX(long value) {
        x = value;
    }

    public final void setY(long value) {
        y = value;
    }

    public final long getFrameWidth() {
        return frameWidth;
    }

    public final long getFrameHeight() {
        return frameHeight;
    }

    public final int getMargin() {
        return margin;
    }

    public final int getOffset() {
        return offset;
    }

    public final void setFollow(boolean value) {
        // follow and snapping both take value; true clears both steps and freezes both axes in
        // update.
        if (follow = value) {
            stepX = 0;
        }
        
        if (snapping = value) {
            stepY = 0;
        }
    }

    public final void requestSnap(boolean value) {
        snapRequested = true;
    }

    public final long getStepX() {
        return stepX;
    }

    public final void clearStep(long value) {
        stepX = 0;
    }

    public final long getStepY() {
        return stepY;
    }

    public final void update() {
        if (snapRequested) {
            // Snap mode keeps 60% of each step per frame, so a step of 1000 becomes 600, then 360.
            stepX = ((stepX * 60) / 100);
            stepY = ((stepY * 60) / 100);
            
            x += stepX;
            y += stepY;
            
            return;
        }
        
        if (!follow) {
            long value;
            
            if (target.isPastEnd()) {
                value = ((((game.getDisplayWidth() >> 1) - margin) << 12));
            } else {
                // The lead is 30% of speed squared, scaled back down by 12 bits: speed 4096 gives
                // 1228, and smoothX then closes 20% of the gap, moving 245 from 0.
                value = (((target.getSpeed() * target.getSpeed()) * 30L) / 100L) >> 12;
            }

            smoothX += (((value - smoothX) * 20) / 100);
            stepX = ((target.getX() - smoothX) - x);

            // On the first frames the step is capped at 65536 (16 pixels), until one step falls
            // within the cap.
            if (first && (stepX > 65536)) {
                stepX = 65536;
            } else if (first) {
                first = false;
            }

            x += stepX;
        }
        
        if (!snapping) {
            long stepY, floorY;
            
            if (target.isPastEnd()) {
                int[] tileIndex = Drawing.toTileIndex(target.getX(), target.getY());
            
                // Past the end, the view aims 184320 (45 pixels) below the kart, and y is then
                // clamped so it never exceeds floorY.
                stepY = ((target.getY() - y) + 184320L);
                floorY = terrain.computeSpan(tileIndex[0], tileIndex[1]);
            } else {
                stepY = (target.getY() - y);
                floorY = 0;
            }

            // Upward moves take 15% of the gap and downward moves 80%, so a gap of -1000 moves
            // -150 while 1000 moves 800.
            if (stepY < 0) {
                this.stepY = ((stepY * 15) / 100);
                y += this.stepY;
            } else {
                this.stepY = ((stepY * 80) / 100);
                y += this.stepY;
            }

            if (target.isPastEnd() && (y > floorY)) {
                this.stepY = 0;
                y = floorY;
            }

            int wait;
            
            // While the kart's wait count is positive, y shifts 5 pixels up or down by its parity,
            // so the view shakes.
            if ((wait = target.getWait()) > 0) {
                if ((wait % 2) == 0) {
                    y -= 20480;
                } else {
                    y += 20480;
                }
            }
        }
    }
}
