/*
 * Records and replays key input as one byte per call in an 800-byte log. In mode 1 recordInput
 * packs five key bits into a byte and appends it; in mode 2 playbackInput unpacks the byte at
 * logPos back into the same key bits; in any other mode both do nothing. rewind resets logPos for
 * replay, and saveLog and loadLog copy the whole log to or from the 800-byte region at saveSlot *
 * 800 (slot 3 starts at 2400).
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;

public final class InputRecorder
{
	private GameScreen engine;
	private byte[] inputLog;
	private int logPos;
	private int mode;

	public InputRecorder(final GameScreen engine)
	{
		this.engine = engine;
		inputLog = new byte[800];
		logPos = 0;
		mode = 0;
	}

	public final void resetLog()
	{
		if (inputLog != null) {
			inputLog = null;
		}
		inputLog = new byte[800];
		logPos = 0;
	}

	public final void rewind()
	{
		logPos = 0;
	}

	public final int getLogPos()
	{
		return logPos;
	}

	public final void release()
	{
		inputLog = null;
		engine = null;
	}

	public final void setMode(final int mode)
	{
		this.mode = mode;
	}

	public final void recordInput(final int keys)
	{
		// 1: 記録モード
		if (mode != 1) {
			return;
		}
		
		// Once 800 entries are logged further input is dropped.
		if (logPos >= 800) {
			return;
		}
		
		byte inputBits = 0;
		
		// Mapping: 0x20000 to 1, 0x80000 to 2, 0x10000 to 4, 0x40000 to 8, 0x100000 to 16; keys
		// 0x30000 are stored as 5, and playback turns 5 back into 0x30000.
		if ((keys & 0x20000) != 0) {
			inputBits = 1;
		}
		if ((keys & 0x80000) != 0) {
			inputBits = (byte)(inputBits | 2);
		}
		if ((keys & 0x10000) != 0) {
			inputBits = (byte)(inputBits | 4);
		}
		if ((keys & 0x40000) != 0) {
			inputBits = (byte)(inputBits | 8);
		}
		if ((keys & 0x100000) != 0) {
			inputBits = (byte)(inputBits | 16);
		}
		
		inputLog[logPos] = inputBits;
		logPos++;
	}

	public final int playbackInput()
	{
		// 2: 再生モード
		if (mode != 2) {
			// Returns 0, meaning no keys, outside replay mode or past the log end, and logPos does
			// not advance.
			return 0;
		}
		
		if (logPos >= 800) {
			return 0;
		}
		
		int keys = 0;
		final byte inputBits = inputLog[logPos];
		
		if ((inputBits & 1) != 0) {
			keys |= 0x20000;
		}
		if ((inputBits & 2) != 0) {
			keys |= 0x80000;
		}
		if ((inputBits & 4) != 0) {
			keys |= 0x10000;
		}
		if ((inputBits & 8) != 0) {
			keys |= 0x40000;
		}
		if ((inputBits & 16) != 0) {
			keys |= 0x100000;
		}
		
		logPos++;
		return keys;
	}

	public final void saveLog(final int scratchpadId, final int saveSlot)
	{
		DataOutputStream output = null;
		
		try {
			output = Connector.openDataOutputStream(
					ScratchpadConnection.scratchpadUrl(2, 
							saveSlot * 800,
							800)
			);
			output.write(inputLog, 0, 800);
		} catch (final Exception e) {
			// Failures go to the application's pending error, and the stream is closed either way.
			engine.getApp().setError(e);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (final Exception e) {
				}
			}
		}
	}

	public final void loadLog(final int scratchpadId, final int saveSlot)
	{
		DataInputStream input = null;
		
		try {
			input = Connector.openDataInputStream(
					ScratchpadConnection.scratchpadUrl(2, 
							saveSlot * 800,
							800)
			);
			Drawing.readFully(
					input, 
					inputLog, 
					0,
					800
			);
		} catch (final Exception e) {
			engine.getApp().setError(e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (final Exception e) {
				}
			}
		}
	}

	public final void loadFromEngine(final int saveSlot)
	{
		// Replaces the log array with what the engine's resources return for this slot; logPos is
		// left unchanged.
		inputLog = engine.getResources().loadScreen(saveSlot, 800);
	}
}
