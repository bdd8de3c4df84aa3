package unnamed;

import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

/**
 * Static helper that clears the screen to black and draws lines of text in
 * white, centered as a block.
 */
public final class MessageBox {

    /** Message font. */
    private final static Font FONT = Font.getFont(1896875008);

    /** Not instantiable. */
    private MessageBox() {}

    /**
     * Clears the screen with a black fill, then draws the passed lines
     * in white, left-aligned inside a block centered on the screen.
     */
    public static void drawCentered(Screen scene, Graphics g,
        String[] lines, int width, int height)
    {
        int snapshot_w = scene.getWidth();
        int snapshot_h = scene.getHeight();

        // reset clip and origin, clear to black
        g.clearClip();
        g.setOrigin(0, 0);
        g.setFont(FONT);
        g.setColor(Graphics.getColorOfRGB(0, 0, 0));
        g.fillRect(0, 0, snapshot_w, snapshot_h);

        // measure the message block & find the widest line
        int lineSpacing = FONT.getHeight() + 1;
        // Each line takes the font height plus 1 pixel; with more lines than fit, topY goes
        // negative and the top lines are cut off.
        int topY = (snapshot_h - lineSpacing * lines.length) / 2;
        int widest = 0;
        {
            int i = 0;
            while (i < lines.length) {
                if (FONT.stringWidth(lines[i]) > widest) {
                    widest = FONT.stringWidth(lines[i]);
                }
                i++;
            }
        }

        // draw the lines, left-aligned to the centered block
        g.setColor(Graphics.getColorOfRGB(255, 255, 255));
        // All lines share the left edge of the widest one, so shorter lines are not centered on
        // their own.
        int leftX = (snapshot_w - widest) / 2;
        int i = 0;
        while (i < lines.length) {
            g.drawString(lines[i], leftX, topY);
            topY += lineSpacing;
            i++;
        }
    }
}
