// Stand-in for the DoJa phone API: Frame, a full-screen display surface (DrawArea size and soft-key labels kept as state).
package com.nttdocomo.ui;

public abstract class Frame {
    static int screenWidth = 240;
    static int screenHeight = 240;
    private final String[] softLabels = new String[2];

    public int getWidth() { return screenWidth; }
    public int getHeight() { return screenHeight; }

    /** key 0 = left soft key (code 21), 1 = right (code 22); null clears the label. */
    public void setSoftLabel(int key, String label) { softLabels[key] = label; Display.changed(); }

    public String getSoftLabel(int key) { return softLabels[key]; }
}
