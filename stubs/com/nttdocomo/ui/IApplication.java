// Stand-in for the DoJa phone API: IApplication, the application base class. The host sets the args before
// creating the app; terminate() and launch() are recorded (terminate exits only when the launcher asks for it),
// and a browser launch prints the address it opens.
package com.nttdocomo.ui;

public abstract class IApplication {
    public static final int LAUNCH_BROWSER = 1;

    static String[] args = new String[0];
    static volatile boolean exitOnTerminate;
    private static volatile IApplication current;
    private static volatile boolean terminated;
    private static int launchType = -1;
    private static String[] launchArgs;

    protected IApplication() { current = this; }

    public String[] getArgs() { return args.clone(); }

    public void terminate() {
        terminated = true;
        if (exitOnTerminate) System.exit(0);
    }

    public static IApplication getCurrentApp() { return current; }

    /** Records the request (type 1 = browser with args[0] as URL) and prints the address; a missing or empty URL throws. */
    public void launch(int type, String[] args) {
        if (type == LAUNCH_BROWSER && (args == null || args.length == 0 || args[0] == null || args[0].length() == 0)) {
            throw new IllegalArgumentException("launch: no URL");
        }
        if (type == LAUNCH_BROWSER) System.out.println("browser: " + args[0]);
        synchronized (IApplication.class) {
            launchType = type;
            launchArgs = args == null ? null : args.clone();
        }
    }

    public void start() { }
    public void resume() { }

    public static boolean isTerminated() { return terminated; }
    public static synchronized int getLaunchType() { return launchType; }
    public static synchronized String[] getLaunchArgs() { return launchArgs; }

    static synchronized void reset(String[] newArgs) {
        args = newArgs;
        current = null;
        terminated = false;
        launchType = -1;
        launchArgs = null;
    }
}
