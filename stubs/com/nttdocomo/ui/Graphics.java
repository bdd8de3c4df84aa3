// Stand-in for the DoJa phone API: Graphics, drawing through java.awt.Graphics2D into a BufferedImage
// (a Canvas back buffer, handed to the display on unlock, or a mutable Image).
package com.nttdocomo.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class Graphics {
    public static final int FLIP_NONE = 0, FLIP_HORIZONTAL = 1, FLIP_VERTICAL = 2, FLIP_ROTATE = 3,
            FLIP_ROTATE_LEFT = 4, FLIP_ROTATE_RIGHT = 5;

    // DoJa colour names 0..15: BLACK, BLUE, LIME, AQUA, RED, FUCHSIA, YELLOW, WHITE,
    // GRAY, NAVY, GREEN, TEAL, MAROON, PURPLE, OLIVE, SILVER.
    private static final int[] NAMED = { 0x000000, 0x0000FF, 0x00FF00, 0x00FFFF, 0xFF0000, 0xFF00FF, 0xFFFF00, 0xFFFFFF,
            0x808080, 0x000080, 0x008000, 0x008080, 0x800000, 0x800080, 0x808000, 0xC0C0C0 };

    private final Graphics2D g2;
    private final Canvas owner;
    private int originX, originY;
    private int flipMode;
    private int lockCount;

    Graphics(BufferedImage target, Canvas owner) {
        this.owner = owner;
        g2 = target.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.setColor(java.awt.Color.BLACK);
        g2.setFont(Font.getDefaultFont().awt);
    }

    public static int getColorOfRGB(int r, int g, int b) {
        return ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
    }

    public static int getColorOfName(int name) {
        return NAMED[name];
    }

    public void setColor(int c) { g2.setColor(new java.awt.Color(c & 0xFFFFFF)); }

    public void setFont(Font f) { if (f != null) g2.setFont(f.awt); }

    public void lock() { lockCount++; }

    /** Ends a lock; on a Canvas' Graphics the finished back buffer goes to the display when flush is true or the last lock ends. */
    public void unlock(boolean flush) {
        if (lockCount > 0) lockCount--;
        if (owner != null && (flush || lockCount == 0)) owner.publish();
    }

    public void setOrigin(int x, int y) { originX = x; originY = y; }

    public void clearClip() { g2.setClip(null); }

    public void setClip(int x, int y, int w, int h) { g2.setClip(x + originX, y + originY, w, h); }

    public void fillRect(int x, int y, int w, int h) { g2.fillRect(x + originX, y + originY, w, h); }

    public void drawRect(int x, int y, int w, int h) { g2.drawRect(x + originX, y + originY, w, h); }

    public void drawLine(int x1, int y1, int x2, int y2) { g2.drawLine(x1 + originX, y1 + originY, x2 + originX, y2 + originY); }

    public void fillArc(int x, int y, int w, int h, int start, int arc) { g2.fillArc(x + originX, y + originY, w, h, start, arc); }

    /** y is the baseline. */
    public void drawString(String s, int x, int y) { g2.drawString(s, x + originX, y + originY); }

    public void setFlipMode(int mode) { flipMode = mode; }

    public void drawImage(Image img, int x, int y) {
        drawImage(img, x, y, 0, 0, img.getWidth(), img.getHeight());
    }

    /** Draws the w x h source rectangle at (dx,dy) under the flip mode; modes 4/5 fill an h x w box. */
    public void drawImage(Image img, int dx, int dy, int sx, int sy, int w, int h) {
        BufferedImage src = img.awt;
        int cx = Math.max(sx, 0), cy = Math.max(sy, 0);
        int cw = Math.min(sx + w, src.getWidth()) - cx, ch = Math.min(sy + h, src.getHeight()) - cy;
        if (cw <= 0 || ch <= 0) return;
        dx += originX;
        dy += originY;
        BufferedImage part = src.getSubimage(cx, cy, cw, ch);
        AffineTransform t;
        switch (flipMode) {
            case FLIP_HORIZONTAL: t = new AffineTransform(-1, 0, 0, 1, dx + w, dy); break;
            case FLIP_VERTICAL: t = new AffineTransform(1, 0, 0, -1, dx, dy + h); break;
            case FLIP_ROTATE: t = new AffineTransform(-1, 0, 0, -1, dx + w, dy + h); break;
            case FLIP_ROTATE_LEFT: t = new AffineTransform(0, -1, 1, 0, dx, dy + w); break;   // counter-clockwise
            case FLIP_ROTATE_RIGHT: t = new AffineTransform(0, 1, -1, 0, dx + h, dy); break;  // clockwise
            default:
                g2.drawImage(part, dx + cx - sx, dy + cy - sy, null);
                return;
        }
        t.translate(cx - sx, cy - sy);
        g2.drawImage(part, t, null);
    }
}
