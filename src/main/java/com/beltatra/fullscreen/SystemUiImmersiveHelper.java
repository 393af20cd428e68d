package com.beltatra.fullscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Uses the View system UI flag API throughout.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class SystemUiImmersiveHelper extends LegacyImmersiveHelper {


	// System UI flags applied when showing (hiddenFlags) and hiding (shownFlags) the UI; the mask detects visibility changes.
	private int hiddenFlags = 0;
	/**
	 * Low-profile is always part of the hide set and of the mask, even when mode is 0.
	 */
	private int shownFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	private int visibilityMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	private boolean uiVisible = true;

	protected SystemUiImmersiveHelper(Activity activity, View decorView, int mode){
		super(activity, decorView, mode);

		if((this.mode & FLAG_FULLSCREEN) != 0){
			hiddenFlags = hiddenFlags | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			shownFlags = shownFlags | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		// Since the constant is 6, all of its bits must be set, so a mode of FLAG_FULLSCREEN
		// alone (2 & 6 = 2) does not enter this branch.
		if((this.mode & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION){
			hiddenFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			shownFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			visibilityMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
	}


	/** Listens to system UI visibility changes. */
	private View.OnSystemUiVisibilityChangeListener mUiListener = new View.OnSystemUiVisibilityChangeListener() {
		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			// Any masked bit still set counts as hidden. When all are clear, the show flags are
			// reapplied.
			if ((visibility & visibilityMask) != 0) {
				// system UI hidden
				uiVisible = false;
				listener.onVisibilityChanged();
			} else {
				// system UI shown again
				decorView.setSystemUiVisibility(hiddenFlags);
				uiVisible = true;
				listener.onVisibilityChanged();
			}
		}
	};

	/**
	 * Does not call super.install(), so the legacy window layout flags are never set here.
	 */
	@Override
	public final void install(){
		// uiVisible changes only through this listener. Without install(), isShown() stays true
		// forever.
		decorView.setOnSystemUiVisibilityChangeListener(mUiListener);
	}

	@Override
	public final void hide() {
		// The names are crossed: hide() applies shownFlags and show() applies hiddenFlags.
		decorView.setSystemUiVisibility(shownFlags);
	}

	@Override
	public final void show() {
		decorView.setSystemUiVisibility(hiddenFlags);
	}

	@Override
	public final boolean isShown() {
		// Lags behind hide()/show() until the system reports the change to the listener.
		return uiVisible;
	}
}
