/*
 * Draws a centred loading panel: a background, a band edged by two one-pixel lines, a message with
 * an optional right-aligned percentage, a label and a ten-segment bar lit in steps of 10 percent.
 * Panel and bar sizes are fixed at construction, while setContainerSize and setColor change where
 * and in which colours paint draws.
 */
package unnamed;

import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

public final class ProgressPanel {
    private final int height;
    private final int width;
    /**
     * Each of the ten segments is width/20 wide and 5/3 of that tall; e.g. width 240 gives 12 by
     * 20 pixels.
     */
    private final int barWidth;
    private final int barHeight;
    /**
     * Area the panel is centred in; it starts as the panel's own size, so paint draws at 0,0 until
     * setContainerSize is called.
     */
    private int displayHeight;
    private int displayWidth;
    private String message;
    private final String label;
    private final Font font = Font.getFont(1896875008);
    /**
     * Index 0 fills the panel, 1 the band, 2 its edge lines, 3 lit segments, 4 unlit segments and
     * 5 the text.
     */
    private final int[] colors = new int[]{/* 0 */Graphics.getColorOfRGB(0, 0, 0), /* 1 */Graphics.getColorOfRGB(0, 0, 160),
            /* 2 */Graphics.getColorOfRGB(255, 255, 255), /* 3 */Graphics.getColorOfRGB(0, 255, 255),
            /* 4 */Graphics.getColorOfRGB(0, 0, 128), /* 5 */Graphics.getColorOfRGB(255, 255, 255)};

    public ProgressPanel(int width, int height, String message, String label) {
        this.width = width;
        this.height = height;
        this.displayWidth = width;
        this.displayHeight = height;
        this.barWidth = width / 20;
        this.barHeight = this.barWidth * 5 / 3;
        // Null texts become empty strings, so stringWidth and drawString need no null checks.
        this.message = message == null ? "" : message;
        this.label = label == null ? "" : label;
    }

    public final void setContainerSize(int displayWidth, int displayHeight) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    public final void setColor(int index, int color) {
        // index must be 0..5; the colour from Painter.toColor is used from the next paint on.
        this.colors[index] = Painter.toColor(color);
    }

    public final void paint(Graphics g, int progress) {
        int padding = 6;
        int segmentSpacing = 2;
        // Two extra pixels on the font height space the text rows apart.
        int fontHeight = this.font.getHeight() + 2;
        int x = (this.displayWidth - this.width) / 2;
        int y = (this.displayHeight - this.height) / 2;
        int centerX = this.width / 2 + x;
        int centerY = this.height / 2 + y;
        // Each segment takes barWidth plus two spacing pixels, so with barWidth 12 the bar spans
        // 140 pixels and starts 70 left of centerX.
        int barStartX = centerX - (this.barWidth + segmentSpacing) * 10 / 2;
        int barStartY = centerY - this.barHeight / 2;
        int messageWidth = this.font.stringWidth(this.message);
        // The width of " 100%" is reserved whenever a percentage shows, so the message does not
        // shift as the number changes; a negative progress hides the percentage.
        if (progress >= 0) {
            messageWidth += this.font.stringWidth(" 100%");
        }
        int messageX = centerX - messageWidth / 2;
        int messageY = barStartY - fontHeight - padding;
        int labelX = centerX - this.font.stringWidth(this.label) / 2;
        int labelY = barStartY + this.barHeight + padding;
        g.setFont(this.font);
        g.setColor(this.colors[0]);
        g.fillRect(x, y, this.width, this.height);
        g.setColor(this.colors[1]);
        // The band starts padding above the message; with padding 6 it ends at labelY + fontHeight
        // + 10, so the bottom edge at labelY + fontHeight + 9 is its last row.
        g.fillRect(x, messageY - padding, this.width, labelY - messageY + fontHeight + 4 + padding + padding);
        g.setColor(this.colors[2]);
        g.fillRect(x, messageY - padding, this.width, 1);
        g.fillRect(x, labelY + fontHeight + 5 + 4, this.width, 1);
        g.setColor(this.colors[5]);
        g.drawString(this.message, messageX, messageY + fontHeight);
        if (progress >= 0) {
            String percentLabel = " " + progress + "%";
            int textX = messageX + this.font.stringWidth(this.message);
            // right-align the percentage within the space reserved for " 100%"
            if (this.font.stringWidth(" 100%") - this.font.stringWidth(percentLabel) > 0) {
                textX += this.font.stringWidth(" 100%") - this.font.stringWidth(percentLabel);
            }
            g.drawString(percentLabel, textX, messageY + fontHeight);
        }
        g.setColor(this.colors[5]);
        g.drawString(this.label, labelX, labelY + fontHeight);
        int segmentX = barStartX;
        for (int i = 0; i < 10; i++) {
            // Segment i is lit once progress reaches (i+1)*10; e.g. 35 lights segments 0 to 2, and
            // a negative value lights none.
            if (progress >= (i + 1) * 10) {
                g.setColor(this.colors[3]);
            } else {
                g.setColor(this.colors[4]);
            }
            // One spacing pixel before and one after each segment, matching the barWidth + 2 used
            // to compute barStartX.
            segmentX++;
            g.fillRect(segmentX, barStartY, this.barWidth, this.barHeight);
            segmentX += this.barWidth;
            segmentX++;
        }
    }
}
