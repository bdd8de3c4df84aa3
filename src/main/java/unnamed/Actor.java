/*
 * Animates one object of kind 0 to 3 at a fixed pixel position through an AnimationPlayer, drawn
 * relative to a Camera. A new key from addKey marks it dirty, and update then plays a reaction
 * track until the player reaches its end. Kinds 0 and 1 then go back to their idle track, while
 * kinds 2 and 3 turn inactive. setController must run before addKey, because its call to reset is
 * what creates the key list.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

import java.util.Vector;

public final class Actor
implements ParamDefaults, DelayTable {
    private Vector keys;
    private AnimationPlayer controller;
    private int kind;
    private int x, y;
    private int delay;
    private boolean active, dirty;

    public Actor(int kind, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;

        // Only kinds 0 to 3 can index DELAYS; any other kind throws here.
        delay = DELAYS[kind];
    }

    public final void reset() {
        dirty = false;
        active = true;
        keys = null;
        keys = new Vector();
    }

    public final int getKind() {
        return kind;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getDelay() {
        return delay;
    }

    /**
     * Only a key not seen since the last reset returns true and sets dirty; a repeated key returns
     * false and leaves dirty unchanged.
     */
    public final boolean addKey(int key) {
        if (!keys.contains(new Integer(key))) {
            dirty = true;

            keys.addElement(new Integer(key));
            return true;
        }
        return false;
    }

    public final void setController(AnimationPlayer controller) {
        this.controller = controller;
        reset();
    }

    public final void update() {
        if ((controller != null) && active) {
            switch (kind) {
                // While dirty, track 3 is set on every frame until the player reports its end;
                // then dirty clears and the idle track 2 plays again.
                case 0: {
                    if (dirty) {
                        if (controller.isAtEnd()) {
                            dirty = false;
                            controller.playTrack(2, false);
                        } else {
                            controller.setTrack(3, 1, false, false);
                        }
                    } else {
                        controller.playTrack(2, false);
                    }
                    break;
                }
                case 1: {
                    if (dirty) {
                        if (controller.isAtEnd()) {
                            dirty = false;
                            controller.playTrack(4, false);
                        } else {
                            controller.setTrack(5, 1, false, false);
                        }
                    } else {
                        controller.playTrack(4, false);
                    }
                    break;
                }
                // Kinds 2 and 3 never clear dirty: when the track-6 reaction ends, active goes
                // false, and update and draw do nothing until reset.
                case 2: {
                    if (dirty) {
                        if (controller.isAtEnd()) {
                            active = false;
                        } else {
                            controller.setTrack(6, 1, false, false);
                        }
                    } else {
                        controller.playTrack(0, false);
                    }
                    break;
                }
                case 3: {
                    if (dirty) {
                        if (controller.isAtEnd()) {
                            active = false;
                        } else {
                            controller.setTrack(6, 1, false, false);
                        }
                    } else {
                        controller.playTrack(1, false);
                    }
                    break;
                }
            }
            
            controller.stepFrame();
        }
    }

    public final void draw(Graphics g, Painter p, Camera camera, ImageResource image) {
        if ((controller != null) && active) {
            // Camera values carry 12 fractional bits. For example, camera x 40960 is 10 pixels, so
            // an actor at x 50 with margin 24 draws at 64.
            controller.drawAt(g, p, image, (int)((x - (camera.getX() >> 12)) + camera.getMargin()), (int)((y - (camera.getY() >> 12)) + camera.getOffset()));
        }
    }
}
