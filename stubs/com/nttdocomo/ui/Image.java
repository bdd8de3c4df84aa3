// Stand-in for the DoJa phone API: Image, backed by a java.awt BufferedImage.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public abstract class Image {
    BufferedImage awt;

    Image(BufferedImage awt) { this.awt = awt; }

    /** A mutable image, white at first; drawing through getGraphics() is immediate. */
    public static Image createImage(int w, int h) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = b.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return new Plain(b);
    }

    public Graphics getGraphics() { return new Graphics(awt, null); }
    public int getWidth() { return awt.getWidth(); }
    public int getHeight() { return awt.getHeight(); }
    public void dispose() { awt.flush(); }

    static final class Plain extends Image {
        Plain(BufferedImage awt) { super(awt); }
    }
}
