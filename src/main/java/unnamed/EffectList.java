package unnamed;

import com.nttdocomo.ui.Graphics;

import java.util.Vector;

/**
 * List of actors that are only updated and drawn while close to the camera.
 */
public final class EffectList implements Tickable {
    private Vector items = new Vector();
    /** Squared range: display width^2 + display height^2. */
    private int radiusSquared;

    public EffectList(StageMap owner) {
        // The owner's loader and game must exist when this is built, as the range is read once
        // here.
        GameScreen dsp = owner.getOwner().getOwner().getContext();
        this.radiusSquared = dsp.getDisplayWidth() * dsp.getDisplayWidth()
                + dsp.getDisplayHeight() * dsp.getDisplayHeight();
    }

    /** Adds an actor of the given type at (x, y). */
    public final void add(int x, int y, int type) {
        this.items.addElement(new Actor(type, x, y));
    }

    /** Returns the live list, not a copy. */
    public final Vector getItems() {
        return this.items;
    }

    /** Updates every actor within range of the camera. */
    public final void updateItems(Camera cam) {
        int i = 0;
        while (i < this.items.size()) {
            Actor animation = (Actor) this.items.elementAt(i);
            // The camera is stored with 12 fractional bits; the shift gives whole units to compare
            // with the actor position. long keeps the squares from overflowing int.
            long qx = (cam.getX() >> 12) - animation.getX();
            long qy = (cam.getY() >> 12) - animation.getY();
            if ((qx * qx) + (qy * qy) < this.radiusSquared) {
                animation.update();
            }
            i++;
        }
    }

    /** Draws every actor within range of the camera. */
    public final void drawItems(Graphics g, Painter painter, Camera cam, ImageResource spriteGridHost) {
        int i = 0;
        while (i < this.items.size()) {
            Actor animation = (Actor) this.items.elementAt(i);
            long qx = (cam.getX() >> 12) - animation.getX();
            long qy = (cam.getY() >> 12) - animation.getY();
            if ((qx * qx) + (qy * qy) < this.radiusSquared) {
                animation.draw(g, painter, cam, spriteGridHost);
            }
            i++;
        }
    }

    /** Drops all items and the list. */
    public final void clear() {
        if (this.items != null) {
            this.items.removeAllElements();
            this.items = null;
        }
    }
}
