// Stand-in for the DoJa phone API: Font, a java.awt.Font chosen from the DoJa size/style bits and measured
// with java.awt.FontMetrics (works headless).
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.util.HashMap;

public class Font {
    private static final HashMap<Integer, Font> CACHE = new HashMap<Integer, Font>();
    private static final java.awt.Graphics2D MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
    private static String family;

    final java.awt.Font awt;
    private final java.awt.FontMetrics metrics;

    private Font(java.awt.Font awt) {
        this.awt = awt;
        metrics = MEASURE.getFontMetrics(awt);
    }

    /** Size bits 0x300 large (24px), 0x200 medium (16px), others small/tiny/default (12px); style bits 0x10000 bold, 0x20000 italic. */
    public static synchronized Font getFont(int type) {
        Font f = CACHE.get(type);
        if (f == null) {
            int size = (type & 0xF00) == 0x300 ? 24 : (type & 0xF00) == 0x200 ? 16 : 12;
            int style = ((type & 0x10000) != 0 ? java.awt.Font.BOLD : 0) | ((type & 0x20000) != 0 ? java.awt.Font.ITALIC : 0);
            f = new Font(new java.awt.Font(family(), style, size));
            CACHE.put(type, f);
        }
        return f;
    }

    public static Font getDefaultFont() { return getFont(0); }

    /** A font that shows Japanese if the machine has one, else the logical "Dialog". */
    private static String family() {
        if (family == null) {
            String[] names = { "Dialog", "MS Gothic", "Meiryo", "Yu Gothic", "Hiragino Sans", "Noto Sans CJK JP", "Noto Sans JP",
                    "IPAGothic", "IPAexGothic", "TakaoGothic", "VL Gothic" };
            family = "Dialog";
            for (int i = 0; i < names.length; i++) {
                if (new java.awt.Font(names[i], java.awt.Font.PLAIN, 12).canDisplay('\u3042')) { family = names[i]; break; }
            }
        }
        return family;
    }

    public int stringWidth(String s) { return metrics.stringWidth(s); }
    public int getHeight() { return metrics.getHeight(); }
    public int getAscent() { return metrics.getAscent(); }
}
