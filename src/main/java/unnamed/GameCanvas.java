/*
 * Platform canvas that hands drawing and input to a Screen set through setGame. drawFrame renders
 * one frame into the canvas graphics between lock and unlock. processEvent and processIMEEvent
 * turn platform event types into the game's own event numbers. Until a non-null screen is set,
 * frames and events are dropped.
 */
package unnamed;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

public final class GameCanvas extends Canvas {

    private Screen game;
    private final Graphics canvasGraphics = getGraphics();

    public final void setGame(Screen g) {
        game = g;
    }

    /**
     * Left empty because frames are drawn only when drawFrame is called, not on platform repaint
     * requests.
     */
    public final void paint(Graphics g) {
    }

    /**
     * Font, origin and clip are reset before each render so state left by the previous frame does
     * not carry over; anything thrown while rendering goes to the application's setError.
     */
    final void drawFrame() {
        if (game != null) {
            try {
                canvasGraphics.lock();
                canvasGraphics.setFont(Font.getDefaultFont());
                canvasGraphics.setOrigin(0, 0);
                canvasGraphics.clearClip();
                game.renderInternal(canvasGraphics);
            } catch (Throwable e) {
                game.getApp().setError(e);
            }
            // Placed outside the try so the lock is released even when rendering throws.
            canvasGraphics.unlock(true);
        }
    }

    public final void processEvent(int type, int keyCode) {
        if (game == null) {
            return;
        }

        // Type 0 and 1 events pass their key code through mapKeyCode and become game events 1 and
        // 2; an unmapped code leaves the switch with nothing sent. Types 4 to 7 forward the raw
        // parameter as 257, 256, 258 and 261, and any other type is ignored.
        switch (type) {
            case 0: {
                int mapped;
                if ((mapped = mapKeyCode(keyCode)) != -1) {
                    game.processEvent(1, mapped);
                    return;
                }
                break;
            }
            case 1: {
                int mapped;
                if ((mapped = mapKeyCode(keyCode)) != -1) {
                    game.processEvent(2, mapped);
                    return;
                }
                break;
            }
            case 4:
                game.processEvent(257, keyCode);
                return;
            case 5:
                game.processEvent(256, keyCode);
                return;
            case 6:
                game.processEvent(258, keyCode);
                return;
            case 7:
                game.processEvent(261, keyCode);
                break;
        }
    }

    public final void processIMEEvent(int type, String text) {
        if (game == null) {
            return;
        }

        switch (type) {
            case 0:
                game.processEvent(260, 0);
                break;
            case 1:
                game.processEvent(259, 0);
                break;
        }
    }

    /**
     * Returns the code unchanged for 0 to 11 and 16 to 22 and -1 for anything else; for example 12
     * gives -1, so the caller drops that key.
     */
    private static int mapKeyCode(int k) {
        switch (k) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 9:
                return 9;
            case 10:
                return 10;
            case 11:
                return 11;
            case 16:
                return 16;
            case 17:
                return 17;
            case 18:
                return 18;
            case 19:
                return 19;
            case 20:
                return 20;
            case 21:
                return 21;
            case 22:
                return 22;
            default:
                return -1;
        }
    }
}
