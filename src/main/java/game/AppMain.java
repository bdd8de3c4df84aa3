/*
 * Sets up the game application: before the game thread starts it fixes a 60 ms frame interval,
 * then on that thread builds the GameScreen engine, copies numbered resource files into the
 * scratchpad, and only then calls the engine's onInit. On resume it flushes the engine's sound
 * scheduler, and releaseEngine destroys the engine and clears the field, so later calls do
 * nothing.
 */
package game;

import gmode.framework.GmApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;

import unnamed.GameScreen;
import unnamed.SoundScheduler;

public class AppMain
   extends GmApplication
{
	private GameScreen engine;

	protected final void onPrepare()
	{
		setFrameInterval(60);
	}

	protected final void releaseEngine()
	{
		if (engine != null) {
			engine.destroy();
			engine = null;
		}
	}

	protected final void onResume()
	{
		if (engine != null) {
			final SoundScheduler sound = engine.getScheduler();
			if (sound != null) {
				sound.flush();
			}
		}
	}

	protected final void initResources()
	{
		engine = new GameScreen(this);
		
		final int dataSections = Integer.parseInt(getArg(6));
		final byte[] buf = new byte[1024];
		try {
			for (int i = 0; i < dataSections; ++i)
			{			
				// Section i is written at offset i * 40960 + 21, so sections sit 40960 bytes
				// apart; section 2, for example, starts at 81941.
				final DataOutputStream scratchpadOut = Connector.
					openDataOutputStream(
							"scratchpad:///0;pos=" + (i * 40960 + 21)
					);
				final DataInputStream resourceIn = Connector.
					openDataInputStream(
						"resource:///" + getArg(5) + i + ".bin"
					);
				int len;
				while ((len = resourceIn.read(buf)) > 0) {
					scratchpadOut.write(buf, 0, len);
				}
				resourceIn.close();
				scratchpadOut.flush();
				scratchpadOut.close();
			}
		} catch (Exception e) {
			// A failure stops the copy of the remaining sections, but onInit below still runs.
			System.out.println("リソース: " + e);
		}
		
		engine.onInit();
	}
}
