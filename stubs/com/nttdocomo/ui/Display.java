// Stand-in for the DoJa phone API: Display, which remembers the current Frame and tells the host window to repaint.
package com.nttdocomo.ui;

public class Display {
    private static volatile Frame current;
    static volatile Runnable repaintHook;

    public static Frame getCurrent() { return current; }

    public static void setCurrent(Frame f) { current = f; changed(); }

    static void changed() {
        Runnable r = repaintHook;
        if (r != null) r.run();
    }
}
