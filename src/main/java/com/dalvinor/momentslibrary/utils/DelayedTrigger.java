/*
 * Coalesces repeated schedule calls into one onTrigger: the first call posts a delayed runnable on
 * a Handler bound to the calling thread's Looper; later calls are ignored unless the delay has
 * already passed since the first, when it fires at once. reset disarms pending runnables by
 * clearing the list they check.
 */
package com.dalvinor.momentslibrary.utils;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public abstract class DelayedTrigger {
	private long mStartTime = 0;
	boolean mRunning = false;
	List<Handler> mHandlers = new ArrayList<Handler>();

	protected abstract void onTrigger();

	public final void reset() {
		mRunning = false;
		mStartTime = 0;
		mHandlers.clear();
	}

	public final void schedule(int delay) {
		if (mRunning && mStartTime > 0) {
			if (SystemClock.elapsedRealtime() - mStartTime >= delay) {
				reset();
				onTrigger();
				return;
			}
		}		
		if (mRunning) {
			return;
		}
		mRunning = true;
		mStartTime = SystemClock.elapsedRealtime();

		final Handler handler = new Handler();
		mHandlers.add(handler);
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				if (!mHandlers.contains(handler)) {
					return;
				}
				mHandlers.remove(handler);
				if (mRunning) {
					onTrigger();
				}
				mRunning = false;
			}
		}, delay);
	}
}
