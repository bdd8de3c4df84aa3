// Stand-in for the DoJa phone API: MediaManager, building media resources from streams. The bytes are copied
// at once; images are decoded (GIF) through javax.imageio, sounds are kept as bytes.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Images are decoded into ARGB copies and sounds kept as raw bytes while loading, so use() is an
 * empty body here, unlike DoJa, where use() prepares a resource before it is used.
 */
public class MediaManager {
    public static MediaImage getImage(InputStream in) {
        try {
            BufferedImage src = javax.imageio.ImageIO.read(new ByteArrayInputStream(in.readAllBytes()));
            if (src == null) throw new IllegalArgumentException("not an image");
            BufferedImage argb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = argb.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
            return new Picture(argb);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MediaSound getSound(InputStream in) {
        try {
            return new Sound(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static final class Picture implements MediaImage {
        private final Image image;
        Picture(BufferedImage b) { image = new Image.Plain(b); }
        public void use() { }
        public Image getImage() { return image; }
    }

    static final class Sound implements MediaSound {
        final byte[] data;
        Sound(byte[] data) { this.data = data; }
        public void use() { }
    }
}
