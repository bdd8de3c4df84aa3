// Stand-in for the DoJa phone API: Canvas, a Frame drawn through one Graphics into a java.awt back buffer;
// unlock copies the finished frame to the front image the host window shows.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public abstract class Canvas extends Frame {
    static volatile int keypadState;

    private final BufferedImage back = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
    private final BufferedImage front = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
    private final Graphics graphics = new Graphics(back, this);

    public Canvas() { }

    /** The same Graphics every time; it draws into the back buffer. */
    public Graphics getGraphics() { return graphics; }

    /** Bit k is set while DoJa key code k is held. */
    public int getKeypadState() { return keypadState; }

    public void paint(Graphics g) { }
    public void processEvent(int type, int param) { }
    public void processIMEEvent(int type, String text) { }

    /** The last finished frame (a copy taken at unlock). */
    public BufferedImage getScreenImage() { return front; }

    void publish() {
        synchronized (front) {
            front.getRaster().setRect(back.getRaster());
        }
        Display.changed();
    }
}
