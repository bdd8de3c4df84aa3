/*
 * Tracks key input: each press is pushed into a 16-slot ring queue tagged with 0x80000000 and sets
 * its bit in keyBits, each release clears the bit, and pollKey drains the queue in order. On each
 * call updateRepeat adds repeat events tagged 0x40000000 for a held repeatable key, first after
 * firstRepeatDelay and then every repeatInterval. Once paint has supplied a Canvas, getKeyState
 * reads that canvas's keypad state instead of keyBits, and repeat timing follows it.
 */
package unnamed;

import com.nttdocomo.ui.Canvas;

public final class KeyHandler
   implements InputHandler
{
	private Canvas canvas;
	private int[] keyQueue = new int[16];
	private int queueHead;
	private int queueTail;
	private int keyBits;
	private boolean repeatEnabled = true;
	/**
	 * A mask of -1 lets every key repeat.
	 */
	private int repeatMask = -1;
	private int firstRepeatDelay = 500;
	private int repeatInterval = 100;
	private long lastKeyTime;
	private int repeatKeys;
	private int repeatState = 0;

	public final synchronized void onKeyPress(final int keyCode)
	{
		final int mask = 1 << keyCode;
		enqueueKey(keyCode | 0x80000000);
		keyBits |= mask;
		lastKeyTime = System.currentTimeMillis();
		
		// Only the most recently pressed key repeats, and only if its bit is in repeatMask;
		// pressing a non-repeatable key cancels any running repeat.
		if (repeatEnabled && (repeatMask & mask) != 0)
		{
			repeatKeys = mask;
			repeatState = 1;
		}
		else
		{
			repeatKeys = 0;
			repeatState = 0;
		}
	}

	public final synchronized void onKeyRelease(final int keyCode)
	{
		keyBits &= ~(1 << keyCode);
	}

	public final synchronized int getKeyState()
	{
		if (canvas != null) {
			return canvas.getKeypadState();
		} else {
			return keyBits;
		}
	}

	public final synchronized void clearKeys()
	{
		// Discards queued keys by moving head to tail.
		queueHead = queueTail;
		keyBits = 0;
		lastKeyTime = 0;
		repeatKeys = 0;
		repeatState = 0;
	}

	public final synchronized int pollKey()
	{
		if (queueHead == queueTail) {
			// -1 signals an empty queue.
			return -1;
		} else {
			final int key = keyQueue[queueHead];
			queueHead = (queueHead + 1) & 15;
			return key;
		}
	}

	public final void paint(final Canvas canvas)
	{
		this.canvas = canvas;
	}

	private synchronized void enqueueKey(final int keyData)
	{
		if (keyData != -1)
		{
			final int head = queueHead & 15;
			final int tail = queueTail;
						
			// Occupancy is (tail - head) mod 16, e.g. head 10 and tail 4 give 10 used; at 14 or
			// more the key is dropped, so at most 14 entries are held.
			final int used = (tail - head) & 15;
			if (used < 14)
			{
				keyQueue[queueTail] = keyData;
				queueTail = (queueTail + 1) & 15;
			}
		}
	}

	public final synchronized void updateRepeat()
	{
		final int state = getKeyState();
		final long now = System.currentTimeMillis();
		final long elapsed = now - lastKeyTime;
		
		// Repeat ends as soon as the repeating key is missing from the current state.
		if (repeatEnabled && (state & repeatKeys) != 0)
		{
			switch (repeatState)
			{
			// State 1 waits firstRepeatDelay from the press; state 2 emits one event per
			// repeatInterval for the lowest set bit of repeatKeys, which holds a single key.
			case 1:
				if (elapsed >= firstRepeatDelay) {
					repeatState = 2;
					lastKeyTime = now;
				}
				break;
			case 2:
				for (int i = 0; i < 32; i++)
				{
					if ((repeatKeys & 1 << i) != 0)
					{
						if (elapsed >= repeatInterval) {
							enqueueKey(i | 0x40000000);
							lastKeyTime = now;
						}
						break;
					}
				}
				break;
			}
		}
		else
		{
			repeatKeys = 0;
			repeatState = 0;
		}
	}

	public final void setFirstRepeatDelay(final int ms)
	{
		firstRepeatDelay = 500;
	}

	public final void setRepeatInterval(final int ms)
	{
		repeatInterval = 250;
	}

	public static int stripFlags(final int keyData)
	{
		if (keyData == -1) {
			return -1;
		} else {
			// Masks off the top two bits, removing the press and repeat tags; 0x80000005 gives 5.
			return keyData & 0x3FFFFFFF;
		}
	}
}
