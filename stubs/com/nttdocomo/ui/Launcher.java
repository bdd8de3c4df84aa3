// Stand-in host for the DoJa phone: reads the .jam descriptor, creates and starts the AppClass, and shows the
// current Frame in a Swing window with the soft-key labels below; PC keys become DoJa key events.
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;
import javax.microedition.io.Connector;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class Launcher {
    /** The key map: PC key code -> DoJa key code. Digits 0-9 (main row and keypad) map to 0..9, and the typed
     *  characters '*' and '#' to 10 and 11 (see toDojaKey). */
    private static final int[][] KEY_MAP = {
        { KeyEvent.VK_LEFT, 16 }, { KeyEvent.VK_UP, 17 }, { KeyEvent.VK_RIGHT, 18 }, { KeyEvent.VK_DOWN, 19 },
        { KeyEvent.VK_ENTER, 20 }, { KeyEvent.VK_SPACE, 20 },
        { KeyEvent.VK_F1, 21 }, { KeyEvent.VK_Q, 21 }, { KeyEvent.VK_F2, 22 }, { KeyEvent.VK_W, 22 },
        { KeyEvent.VK_MULTIPLY, 10 }, { KeyEvent.VK_ASTERISK, 10 }, { KeyEvent.VK_NUMBER_SIGN, 11 },
    };
    private static final int STRIP = 18;

    private Launcher() { }

    /** Runs the game in a window. args[0] = .jam path (else the packaged /game.jam). Scale: -Ddoja.scale (default 2). */
    public static void main(String[] args) throws Exception {
        final Properties jam = readJam(args.length > 0 ? args[0] : null);
        configure(jam);
        IApplication.exitOnTerminate = true;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { openWindow(jam.getProperty("AppName", jam.getProperty("AppClass"))); }
        });
        create(jam.getProperty("AppClass"));
    }

    /** Everything but the window, from descriptor keys (AppClass, AppParam, DrawArea, SPsize): creates AppClass, calls start(). */
    public static IApplication boot(Properties jam) {
        configure(jam);
        return create(jam.getProperty("AppClass"));
    }

    /** One key event as the phone sends it: type 0 = press, 1 = release; keeps the held-key state for getKeypadState. */
    public static synchronized void sendKey(int type, int keyCode) {
        if (keyCode >= 0 && keyCode < 32) {
            int bit = 1 << keyCode;
            if (type == 0) {
                if ((Canvas.keypadState & bit) != 0) return;  // already held (PC auto-repeat)
                Canvas.keypadState |= bit;
            } else if (type == 1) {
                Canvas.keypadState &= ~bit;
            }
        }
        Frame f = Display.getCurrent();
        if (f instanceof Canvas) ((Canvas) f).processEvent(type, keyCode);
    }

    static Properties readJam(String path) {
        Properties p = new Properties();
        try {
            InputStream in = path != null ? new FileInputStream(path) : Launcher.class.getResourceAsStream("/game.jam");
            if (in == null) throw new IllegalStateException("no /game.jam on the classpath");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = r.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    if (eq > 0) p.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    private static void configure(Properties jam) {
        String param = jam.getProperty("AppParam", "").trim();
        String[] size = jam.getProperty("DrawArea", "240x240").split("[xX]");
        Frame.screenWidth = Integer.parseInt(size[0].trim());
        Frame.screenHeight = Integer.parseInt(size[1].trim());
        String sp = jam.getProperty("SPsize");
        int[] sizes = null;
        if (sp != null) {
            String[] parts = sp.split(",");
            sizes = new int[parts.length];
            for (int i = 0; i < parts.length; i++) sizes[i] = Integer.parseInt(parts[i].trim());
        }
        Connector.setScratchpadSizes(sizes);
        IApplication.reset(param.length() == 0 ? new String[0] : param.split("\\s+"));
        Canvas.keypadState = 0;
        PhoneSystem.reset();
        Display.setCurrent(null);
    }

    private static IApplication create(String appClass) {
        IApplication app;
        try {
            app = (IApplication) Class.forName(appClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create AppClass " + appClass, e);
        }
        app.start();
        return app;
    }

    private static int toDojaKey(KeyEvent e) {
        char c = e.getKeyChar();
        if (c == '*') return 10;
        if (c == '#') return 11;
        int k = e.getKeyCode();
        if (k >= KeyEvent.VK_0 && k <= KeyEvent.VK_9) return k - KeyEvent.VK_0;
        if (k >= KeyEvent.VK_NUMPAD0 && k <= KeyEvent.VK_NUMPAD9) return k - KeyEvent.VK_NUMPAD0;
        for (int i = 0; i < KEY_MAP.length; i++) if (KEY_MAP[i][0] == k) return KEY_MAP[i][1];
        return -1;
    }

    private static void openWindow(String title) {
        final int scale = Integer.getInteger("doja.scale", 2).intValue();
        final int w = Frame.screenWidth, h = Frame.screenHeight;
        final JComponent view = new JComponent() {
            protected void paintComponent(java.awt.Graphics g0) {
                Graphics2D g = (Graphics2D) g0;
                g.scale(scale, scale);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, w, h);
                Frame f = Display.getCurrent();
                if (f instanceof Canvas) {
                    BufferedImage img = ((Canvas) f).getScreenImage();
                    synchronized (img) { g.drawImage(img, 0, 0, null); }
                }
                g.setColor(Color.DARK_GRAY);
                g.fillRect(0, h, w, STRIP);
                if (f != null) {
                    g.setColor(Color.WHITE);
                    g.setFont(Font.getDefaultFont().awt);
                    int base = h + (STRIP + g.getFontMetrics().getAscent()) / 2 - 1;
                    String left = f.getSoftLabel(0), right = f.getSoftLabel(1);
                    if (left != null) g.drawString(left, 4, base);
                    if (right != null) g.drawString(right, w - 4 - g.getFontMetrics().stringWidth(right), base);
                }
            }
        };
        view.setPreferredSize(new Dimension(w * scale, (h + STRIP) * scale));
        view.setFocusable(true);
        view.setFocusTraversalKeysEnabled(false);
        view.addKeyListener(new KeyAdapter() {
            private final HashMap<Integer, Integer> held = new HashMap<Integer, Integer>();
            public void keyPressed(KeyEvent e) {
                int code = toDojaKey(e);
                if (code < 0) return;
                held.put(e.getKeyCode(), code);
                sendKey(0, code);
            }
            public void keyReleased(KeyEvent e) {
                Integer code = held.remove(e.getKeyCode());
                if (code != null) sendKey(1, code.intValue());
            }
        });
        JFrame window = new JFrame(title);
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.add(view);
        window.setResizable(false);
        window.pack();
        window.setLocationRelativeTo(null);
        window.setVisible(true);
        view.requestFocusInWindow();
        Display.repaintHook = new Runnable() {
            public void run() { view.repaint(); }
        };
    }
}
