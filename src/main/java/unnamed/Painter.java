/*
 * Draws through a Graphics with every coordinate shifted by a settable origin, and places images,
 * rectangles and text by alignment bits. On x, bit 2 anchors at the right edge and bit 4 at the
 * centre, with bit 2 winning if both are set. On y, bit 1 anchors at the bottom and bit 8 at the
 * centre. It also keeps the current font for measuring text, and offers helpers for colour and
 * image decoding.
 */
package unnamed;

import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaResource;

import java.io.ByteArrayInputStream;

public final class Painter {
    private int originX, originY;
    private Font font;

    public Painter() {
        int value = 0;
        
        font = Font.getDefaultFont();
    }

    public final void drawImageAligned(Graphics g, Image image, int x, int y, int align) {
        g.drawImage(image, (alignX(x, image.getWidth(), align) + originX), (alignY(y, image.getHeight(), align) + originY));
    }

    public final void drawImageAt(Graphics g, Image image, int x, int y, int flip, int value) {
        drawImageFlipped(g, image, 0, 0, image.getWidth(), image.getHeight(), flip, x, y, 0);
    }

    public final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine((x1 + originX), (y1 + originY), (x2 + originX), (y2 + originY));
    }

    public final void drawRect(Graphics g, int x, int y, int width, int height) {
        int align = 0;
        
        g.drawRect((alignX(x, width, align) + originX), (alignY(y, height, align) + originY), width, height);
    }

    /**
     * Flip mode goes back to FLIP_NONE after drawing, so later draws on the same Graphics are not
     * flipped.
     */
    public final void drawImageFlipped(Graphics g, Image image, int x1, int y1, int width, int height, int flip, int x, int y, int align) {
        g.setFlipMode(flip);

        g.drawImage(image, (alignX(x, width, align) + originX), (alignY(y, height, align) + originY), x1, y1, width, height);
        g.setFlipMode(Graphics.FLIP_NONE);
    }

    public final void drawText(Graphics g, String text, int x, int y, int align) {
        // Text is aligned by its string width and the font height, then the ascent is added,
        // because drawString places text by its baseline.
        g.drawString(text, (alignX(x, font.stringWidth(text), align) + originX), ((alignY(y, font.getHeight(), align) + font.getAscent()) + originY));
    }

    public final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect((x + originX), (y + originY), width, height);
    }

    public final void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip((0 + originX), (0 + originY), width, height);
    }

    /**
     * A null font is ignored. The stored font must match the Graphics font so that drawText
     * measures what it draws.
     */
    public final void setFont(Graphics g, Font f) {
        if (f != null) {
            font = f;
            g.setFont(f);
        }
    }

    public final void setOffset(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Splits a 0xRRGGBB value into its components; for example, 0x102030 gives 16, 32 and 48.
     */
    public static final int toColor(int color) {
        return Graphics.getColorOfRGB(((color >> 16) & 255), ((color >> 8) & 255), (color & 255));
    }

    public static void setColor(Graphics g, int color) {
        g.setColor(toColor(color));
    }

    private static int alignX(int x, int width, int align) {
        if ((align & 2) != 0) {
            x -= width;
        } else if ((align & 4) != 0) {
            x -= (width / 2);
        }
        return x;
    }

    private static int alignY(int y, int height, int align) {
        if ((align & 1) != 0) {
            y -= height;
        } else if ((align & 8) != 0) {
            y -= (height / 2);
        }
        return y;
    }

    /**
     * Decodes an image from a slice of a byte array; use() is called on the media resource before
     * getImage.
     */
    public static Image loadImage(byte[] data, int offset, int length) {
        MediaImage image;
        ((MediaResource) (image = MediaManager.getImage(new ByteArrayInputStream(data, offset, length)))).use();
        return image.getImage();
    }
}
