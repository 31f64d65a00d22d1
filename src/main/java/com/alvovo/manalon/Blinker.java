package com.alvovo.manalon;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task repeatedly on the main thread. The owner posts runnable and sets running; each run
 * calls the task and, while running stays true, posts itself again after interval milliseconds.
 */
public class Blinker {
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable runnable;
	public long interval = 500;
	public boolean running;

	public Blinker(final Runnable task) {
		runnable = new Runnable()
		{
			@Override
			public void run() {
				task.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
