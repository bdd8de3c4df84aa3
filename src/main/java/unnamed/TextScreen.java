/*
 * Shows a page of text lines centred on the screen and lets the user quit the application with key
 * 21. The public constructor passes nulls to the private one, which sets parent and exitLabel to
 * null whatever it is given. As a result, the key 22 branch never runs and the right soft label is
 * null. onInit must run to make this the current scene before update and render matter.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

import gmode.framework.GmApplication;

public final class TextScreen extends Screen {
    private final String[] lines;
    private final Screen parent;
    private final String exitLabel;

    public TextScreen(GmApplication app, String[] text) {
        this(app, text, null, null);
    }

    private TextScreen(GmApplication app, String[] text, Screen p, String exitText) {
        super(app);
        this.lines = text;
        this.parent = null;
        this.exitLabel = null;
    }

    public final void onInit() {
        this.getApp().setScene(this);
        // The left label pairs with key 21, which stops the application in update.
        this.setSoftLabels("\u7D42\u4E86", this.exitLabel);
        this.repaint();
    }

    public final void update() {
        try {
            int key = this.getInput().pollKey();
            // After stopRunning, this call still falls through to repaint.
            if (key == 21) {
                this.getApp().stopRunning();
            }

            if (key == 22 && this.parent != null) {
                this.parent.onInit();
                return;
            }

            this.repaint();
        } catch (Throwable e) {
        }

    }

    protected final void render(Graphics g) {
        try {
            MessageBox.drawCentered(this, g, this.lines, 0, 16777215);
        } catch (Throwable e) {
        }

    }
}
