/*
 * Prompts the user to launch another application named by target, launches it through
 * GmApplication.launchApp, and can return control to the parent screen. update advances a small
 * state machine by at most one step per call and asks for a repaint. render draws only what states
 * 2 and 6 need, and drawBackground supplies the panel under both. onInit registers this screen as
 * the app's scene again and restarts the flow at state 1. The state field is the only thing shared
 * between the input side and the drawing side.
 */
package unnamed;

import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

import gmode.framework.GmApplication;

public final class ConnectScreen extends Screen {
    /**
     * Current step, 1 to 6, as listed in update; render draws nothing in states 1, 3, 4 and 5.
     */
    private int state;
    /**
     * colorPink is the panel face and colorPanel its drop shadow; the remaining colours are used
     * for text.
     */
    private static final int colorPink = Graphics.getColorOfRGB(255, 20, 147);
    private static final int colorPanel = Graphics.getColorOfRGB(192, 192, 192);
    private static final int colorText = Graphics.getColorOfRGB(255, 255, 255);
    private static final int colorEmphasis = Graphics.getColorOfRGB(255, 255, 0);
    private static final int colorDim = Graphics.getColorOfRGB(192, 192, 192);
    private static final int colorLabel = Graphics.getColorOfRGB(255, 255, 255);
    private static final int colorHighlight = Graphics.getColorOfRGB(255, 255, 0);
    private static final Font defaultFont = Font.getFont(1896875008);
    /**
     * Screen whose onInit runs when the user backs out in state 2.
     */
    private Screen parent;
    /**
     * Passed unchanged to GmApplication.launchApp in state 3.
     */
    private String target;
    // Lines starting with "<" switch the text style instead of being drawn
    private static final String[] errorMessages = new String[]{
        "<STRONG>", "\u25CF \u901A\u4FE1\u30A8\u30E9\u30FC\u3067\u3059 \u25CF", "<NORMAL>", "",
        "\u901A\u4FE1\u30A8\u30E9\u30FC\u304C\u767A\u751F\u3044\u305F\u3057\u307E\u3057\u305F\u3002",
        "\u96FB\u6CE2\u72B6\u614B\u306B\u3088\u3063\u3066\u306F\u63A5\u7D9A\u3067\u304D\u306A\u3044",
        "\u5834\u5408\u3082\u3054\u3056\u3044\u307E\u3059\u3002\u3000\u3000\u3000\u3000\u3000\u3000",
        "\u307E\u305F\u3001\u901A\u4FE1\u30A8\u30E9\u30FC\u306F\u30E1\u30F3\u30C6\u30CA\u30F3\u30B9",
        "\u306B\u3088\u308B\u5834\u5408\u3082\u3054\u3056\u3044\u307E\u3059\u306E\u3067\u3001\u3000",
        "\u3054\u4E86\u627F\u304F\u3060\u3055\u3044\u3002\u3000\u3000\u3000\u3000\u3000\u3000\u3000"
    };

    /**
     * super(app) runs before the null check, and a null in any argument throws before any field is
     * set.
     */
    public ConnectScreen(Screen parent, GmApplication app, String target) {
        super(app);
        if (target != null && app != null && parent != null) {
            this.parent = parent;
            this.target = target;
            this.state = 1;
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Runs one state step per call and then hands control back with repaint(); state 4 returns early
     * because the parent scene has already taken over.
     */
    public final void update() {
        // The key is read on every call, including in states that ignore it.
        int input = this.getInput().pollKey();
        // 1: set up prompt, 2: wait for choice, 3: launch, 4: go back, 5/6: error screen
        switch (this.state) {
            case 1:
                // The soft labels are set once on entry here rather than every frame, so state 2
                // only has to watch keys.
                this.setSoftLabels("\u623B\u308B", "\u63A5\u7D9A");
                this.state = 2;
                break;
            case 2:
                // Key 21 clears the labels and moves to state 4, which hands control to the parent
                // on the next call rather than in this one.
                if (input == 21) {
                    this.setSoftLabels(null, null);
                    this.state = 4;
                } else if (input == 22) {
                    this.setSoftLabels(null, null);
                    this.state = 3;
                }
                break;
            case 3:
                try {
                    // A successful launch returns to state 1 so the prompt is shown again; any
                    // Throwable from the launch leads to the error screen instead.
                    GmApplication.launchApp(this.target);
                    this.state = 1;
                } catch (Throwable e) {
                    this.state = 5;
                }
                break;
            case 4:
                // Returns before repaint() so this scene does not keep running after the parent has
                // reinitialised.
                this.parent.onInit();
                return;
            case 5:
                // Sets the labels for the error screen once before state 6 draws errorMessages.
                this.setSoftLabels("\u623B\u308B", "\uFF2F\uFF2B");
                this.state = 6;
                break;
            case 6:
                // Either key leaves the error screen for state 1, which restores the prompt
                // labels, so the user reaches the parent only through the prompt.
                if (input == 21 || input == 22) {
                    this.state = 1;
                }
        }

        this.repaint();
    }

    protected final void render(Graphics g) {
        int w = this.getWidth();
        int h = this.getHeight();
        // w and h now hold the screen centre; for example, a 240 by 240 screen gives (120, 120).
        w /= 2;
        h /= 2;
        // The default font is set first because case 6 measures and draws with it.
        g.setFont(defaultFont);
        switch (this.state) {
            case 2:
                this.drawBackground(g);
                Font boldFont = Font.getFont(1896940544);
                g.setFont(boldFont);
                // Every line in this state starts at this x, which centres the width of this
                // reference string in the bold font on w.
                int left = w - boldFont.stringWidth("\u4ECA\u306A\u3089\uFF13\u65E5\u9593\u7121\u7528\u3067\u904A\u3073\u653E\u984C\uFF01\uFF01") / 2;
                // The block begins two and a half bold-font lines above the centre.
                int top = h - boldFont.getHeight() * 5 / 2;
                g.setColor(colorLabel);
                g.drawString("\u5927\u4EBA\u6C17\u306E", left, top);
                // lineX moves right by the width of each piece, so the differently coloured pieces
                // sit edge to edge on one line.
                int lineX = left + boldFont.stringWidth("\u5927\u4EBA\u6C17\u306E");
                g.setColor(colorHighlight);
                g.drawString("\u300C\u30C6\u30C8\u30EA\u30B9(R)\u300D", lineX, top);
                lineX += boldFont.stringWidth("\u300C\u30C6\u30C8\u30EA\u30B9(R)\u300D");
                g.setColor(colorLabel);
                g.drawString("\u304C", lineX, top);
                top += boldFont.getHeight();
                g.drawString("\u4ECA\u306A\u3089", left, top);
                lineX = left + boldFont.stringWidth("\u4ECA\u306A\u3089");
                g.setColor(colorHighlight);
                g.drawString("\uFF13\u65E5\u9593\u7121\u6599", lineX, top);
                lineX += boldFont.stringWidth("\uFF13\u65E5\u9593\u7121\u6599");
                g.setColor(colorLabel);
                g.drawString("\u3067\u904A\u3073\u653E\u984C\uFF01\uFF01", lineX, top);
                // Leaves one blank line plus 8 pixels before the closing two lines.
                top += boldFont.getHeight() + boldFont.getHeight() + 8;
                g.drawString("\u300C\u30C6\u30C8\u30EA\u30B9\uFF06Get\u30D7\u30C1\u30A2\u30D7\u30EA\u300D\u3078", left, top);
                g.drawString("\u4ECA\u3059\u3050\u884C\u3053\u3046\uFF01\uFF01", left, top + (boldFont.getHeight() + 4));
                g.setFont(boldFont);
                break;
            case 6:
                this.drawBackground(g);
                String[] messages = errorMessages;
                int centerY = h;
                int centerX = w;
                String[] lines = messages;
                Graphics canvas = g;
                int lineCount = lines.length;
                int lineSpacing = defaultFont.getHeight() + 4;
                // lineCount includes the marker entries, even though they take no vertical space.
                // With a 12 pixel font and ten entries, lineSpacing is 16, y is h - 72, and the
                // first line lands at h - 56.
                int y = centerY - defaultFont.getHeight() * lineCount / 2 - defaultFont.getHeight();
                boolean bold = false;
                canvas.setColor(colorText);
                int i = 0;

                while (true) {
                    if (i >= lines.length) {
                        break;
                    }

                    // Marker entries change only the colour and the bold flag and do not move y.
                    if ("<STRONG>".equals(lines[i])) {
                        canvas.setColor(colorEmphasis);
                        bold = true;
                    } else if ("<NORMAL>".equals(lines[i])) {
                        canvas.setColor(colorText);
                        bold = false;
                    } else if ("<DARK>".equals(lines[i])) {
                        canvas.setColor(colorDim);
                        bold = false;
                    } else {
                        int x1;
                        // Each line is centred horizontally on centerX.
                        canvas.drawString(lines[i], x1 = centerX - defaultFont.stringWidth(lines[i]) / 2, y + lineSpacing);
                        if (bold) {
                            // Bold text is simulated by drawing twice, one pixel apart
                            canvas.drawString(lines[i], x1 + 1, y + lineSpacing);
                        }

                        y += lineSpacing;
                    }

                    ++i;
                }
        }

    }

    // Draws a rounded pink panel with a grey drop shadow over a filled screen
    private void drawBackground(Graphics g) {
        int w = this.getWidth();
        int height = this.getHeight();
        int h = height / 2;
        // u is one line step, and the panel spans 12u in height from h - 6u to h + 6u.
        int u = defaultFont.getHeight() + 4;
        // The whole screen is cleared first so that nothing from the previous frame shows around
        // the panel.
        g.setColor(Graphics.getColorOfName(7));
        g.fillRect(0, 0, w, height);
        g.setColor(colorPanel);
        // The shadow is the same shape shifted 2 pixels right and down, and it is drawn first so
        // the pink face covers all of it except that offset.
        g.fillRect(12 + 2, h - 6 * u + 2, w - 8 - 16, u * 12);
        g.fillRect(4 + 2, h - 6 * u + 2 + 8, w - 8, u * 12 - 16);
        g.fillArc(4 + 2, h - 6 * u + 2, 16, 16, 0, 360);
        g.fillArc(w + 4 + 2 - 8 - 16, h - 6 * u + 2, 16, 16, 0, 360);
        g.fillArc(4 + 2, h - 6 * u + 2 + u * 12 - 16, 16, 16, 0, 360);
        g.fillArc(w + 4 + 2 - 8 - 16, h - 6 * u + 2 + u * 12 - 16, 16, 16, 0, 360);
        g.setColor(colorPink);
        // Two overlapping rectangles, one inset 8 pixels at the sides and one at the top and
        // bottom, form a cross, and the four 16 pixel circles fill its corners. On a 240 pixel
        // wide screen the face runs from x 4 to x 236.
        g.fillRect(12, h - 6 * u, w - 8 - 16, u * 12);
        g.fillRect(4, h - 6 * u + 8, w - 8, u * 12 - 16);
        g.fillArc(4, h - 6 * u, 16, 16, 0, 360);
        g.fillArc(w + 4 - 8 - 16, h - 6 * u, 16, 16, 0, 360);
        g.fillArc(4, h - 6 * u + u * 12 - 16, 16, 16, 0, 360);
        g.fillArc(w + 4 - 8 - 16, h - 6 * u + u * 12 - 16, 16, 16, 0, 360);
    }

    /**
     * The scene is registered before the state resets, so the next update shows the prompt again.
     */
    public final void onInit() {
        this.getApp().setScene(this);
        this.state = 1;
    }
}
