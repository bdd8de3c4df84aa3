// Stand-in for the DoJa phone API: PhoneSystem device attributes (0 backlight, 1 vibrator), kept as state only.
package com.nttdocomo.ui;

public class PhoneSystem {
    public static final int DEV_VIBRATOR = 1;
    private static final int[] attributes = new int[16];

    public static synchronized void setAttribute(int attr, int value) { attributes[attr] = value; }

    public static synchronized int getAttribute(int attr) { return attributes[attr]; }

    static synchronized void reset() { java.util.Arrays.fill(attributes, 0); }
}
