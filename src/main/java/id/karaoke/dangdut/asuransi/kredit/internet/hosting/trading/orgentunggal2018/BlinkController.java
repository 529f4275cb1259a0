/*
 * Calls the given task every 500 ms on the thread whose looper the Handler was built on. Each tick
 * reruns the task and reschedules itself until stop removes the pending tick.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.os.Handler;

/**
 * Runs a task twice a second until stopped, to blink the paused play time.
 */
final class BlinkController
{
	private static final int BLINK_MILLIS = 500;

	private final Handler handler = new Handler();
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, BLINK_MILLIS);
		}
	};

	BlinkController(Runnable task)
	{
		this.task = task;
	}

	void start()
	{
		// Removing first means a second start restarts the delay instead of running two ticks side
		// by side.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, BLINK_MILLIS);
	}

	void stop()
	{
		handler.removeCallbacks(tick);
	}
}
