package com.beltatra.activity;

import java.util.TimerTask;

/**
 * Runs on the timer thread and only posts a tick to tickHandler.
 */
final class MaximTimerTask extends TimerTask {
	final SplashActivity activity;

	MaximTimerTask(SplashActivity a) {
		activity = a;
	}

	@Override
	public final void run() {
		activity.tickHandler.sendEmptyMessage(1);
	}
}
