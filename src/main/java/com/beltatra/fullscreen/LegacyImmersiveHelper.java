/*
 * Tracks the full-screen state in a boolean and toggles the window's FLAG_FULLSCREEN through
 * setFlags, only when the mode includes FLAG_FULLSCREEN. The visible flag flips on every hide or
 * show regardless. The navigation bits of the mode are ignored here.
 */
package com.beltatra.fullscreen;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class LegacyImmersiveHelper extends ImmersiveHelper {

	private boolean visible = true;

	protected  LegacyImmersiveHelper(Activity activity, View decorView, int mode) {
		super(activity, decorView, mode);
	}

	@Override
	public void install() {
		if ((mode & FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES) == 0) {
			activity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	@Override
	public boolean isShown() {
		return visible;
	}

	@Override
	public void hide() {
		if ((mode & FLAG_FULLSCREEN) != 0) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		visible = false;
	}

	@Override
	public void show() {
		if ((mode & FLAG_FULLSCREEN) != 0) {
			// A value of 0 with the FLAG_FULLSCREEN mask clears just that bit and leaves the other
			// window flags as they are.
			activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		visible = true;
	}

}
