/*
 * Runs the application's game loop on its own thread: start calls onPrepare and then launches run,
 * which calls initResources and updates the current Screen on each pass, pacing passes to
 * frameIntervalMs. Subclasses supply resource setup, resume handling and engine release through
 * the abstract hooks. Errors thrown during a pass, or handed to setError, are kept in
 * pendingError; the next pass builds a TextScreen with ERROR_MESSAGES, and if that throws the loop
 * stops. When running turns false the engine is released and the application terminates. setScene
 * attaches a Screen to the one shared GameCanvas and makes that canvas current.
 */
package gmode.framework;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.PhoneSystem;

import unnamed.Screen;
import unnamed.GameCanvas;
import unnamed.TextScreen;

public abstract class GmApplication
   extends IApplication
   implements Runnable
{
	private static final String[] ERROR_MESSAGES = new String[] {
		"エラーが発生しました",
		"アプリを終了してください",
	};

	private volatile boolean running = true;
	private int frameIntervalMs = 100;
	private long lastFrameTime;
	private Throwable pendingError;
	private final GameCanvas screen = new GameCanvas();
	private Screen scene;
	private boolean keepAwake = true;
	private long lastKeepAwakeTime;
	/**
	 * Arguments are read once at construction; getArg indexes this array directly, so an index
	 * past its end throws ArrayIndexOutOfBoundsException.
	 */
	private final String[] args = getArgs();

	protected GmApplication()
	{
	}

	public final void start()
	{
		final GmApplication app = this;
		onPrepare();
		final Thread renderThread = new Thread(app);
		renderThread.start();
	}

	/**
	 * ゲームスレッド開始前に呼ばれる。
	 */
	protected void onPrepare()
	{
		
	}

	protected abstract void initResources();

	protected abstract void onResume();

	protected abstract void releaseEngine();

	public final void resume()
	{
		final Screen s = scene;
		if (s != null) {
			s.clearInput();
		}
		onResume();
	}

	public final void run()
	{
		final GmApplication app = this;
		initResources();
		
		while (running)
		{
			try {
				final Screen current = scene;
				
				// pendingError is cleared only after the error screen's onInit returns; if
				// building or initialising that screen throws, running is set false and the loop
				// exits.
				if (pendingError != null) {
					try {
						// エラーが発生した
						{
							final TextScreen screen = new TextScreen(
									app,
									ERROR_MESSAGES
							);
							screen.onInit();
						}
						
						pendingError = null;
						continue;
					} catch (final Throwable e) {
					}
					running = false;
					continue;
				}
				
				// Until setScene installs a Screen, passes do nothing and do not wait.
				if (current != null)
				{
					// 省電力モード移行の抑制
					if (keepAwake && System.currentTimeMillis() - lastKeepAwakeTime >= 1000)
					{
						// The attribute is written at most once per second, timed by
						// lastKeepAwakeTime.
						PhoneSystem.setAttribute(0, 1);
						lastKeepAwakeTime = System.currentTimeMillis();
					}
					
					current.update();
					
					final long now = System.currentTimeMillis();
					final long deltaTime = now - lastFrameTime;
					// deltaTime runs from the end of the previous wait to now, so it includes this
					// pass's update; with a 60 ms interval and 45 ms elapsed, waitFrame sleeps 15
					// ms.
					final long waitTime = ((long) frameIntervalMs - deltaTime);
					waitFrame(waitTime);
					lastFrameTime = System.currentTimeMillis();
				}
			} catch (final Throwable e) {
				// Any throwable from a pass is recorded and the loop carries on, so the next pass
				// shows the error screen.
				setError(e);
			}
		}
		
		// Release failures are ignored so terminate is still reached.
		try
		{
			releaseEngine();
		}
		catch (final Throwable e)
		{
		}
		
		super.terminate();
	}	

	private void waitFrame(final long waitTime)
	{
		// A late pass or a zero interval only yields; otherwise the sleep is capped at one
		// interval, so a backwards clock step cannot cause a long sleep.
		if (waitTime <= 0 || frameIntervalMs <= 0)
		{
			Thread.yield();
		}
		else
		{
			final long actualWaitTime = (waitTime > frameIntervalMs) ? 
					frameIntervalMs : waitTime;
			try
			{
				Thread.sleep(actualWaitTime);
				
			} catch (final InterruptedException e) {
			}
		}
	}

	public final void setFrameInterval(final int intervalTime)
	{
		// Negative intervals become 0, which makes every wait a yield.
		this.frameIntervalMs = Math.max(0, intervalTime);
	}

	public final void setError(final Throwable error)
	{
		// Only the first error is kept until the run loop clears it; later ones are dropped.
		if (pendingError == null)
		{
			pendingError = error;
		}
	}

	public final String getArg(final int argNo)
	{
		return args[argNo];
	}

	public final GameCanvas getScreen()
	{
		return screen;
	}

	public final void stopRunning()
	{
		running = false;
	}

	public final void setScene(final Screen scene)
	{
		final GmApplication app = this;

		// A null scene is ignored. The old scene is detached and its input cleared before the new
		// one is attached, cleared and shown.
		if (scene != null) {
			if (app.scene != null) {
				app.screen.setGame(null);
				app.scene.clearInput();
			}
			
			app.screen.setGame(scene);
			scene.clearInput();
			if (Display.getCurrent() != app.screen) {
				Display.setCurrent(app.screen);
			}
			app.scene = scene;
		}
	}

	public static void launchApp(final String arg)
	{
		IApplication.getCurrentApp().launch(IApplication.LAUNCH_BROWSER, new String[] {arg});
	}

	public static void setLightOn(final boolean on)
	{
		if (on) {
			// Sets the DEV_VIBRATOR attribute to 1 when on is true and to 0 otherwise.
			PhoneSystem.setAttribute(PhoneSystem.DEV_VIBRATOR, 1);
		} else {
			PhoneSystem.setAttribute(PhoneSystem.DEV_VIBRATOR, 0);
		}
	}
}
