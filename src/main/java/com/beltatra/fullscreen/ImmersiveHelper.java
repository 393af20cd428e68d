package com.beltatra.fullscreen;

import android.app.Activity;
import android.view.View;

/**
 * Base class for implementing "full-screen" activities.
 * <p>
 * See also: <a href="http://developer.android.com/design/get-started/ui-overview.html#immersive-full-screen">
 * http://developer.android.com/design/get-started/ui-overview.html#immersive-full-screen</a>.
 *</p><p>
 * This class provides a reusable way to implement "full screen"
 * activities by hiding and showing the system UI of a view through
 * {@code View.setSystemUiVisibility()}.
 * </p>
 */
public abstract class ImmersiveHelper{

	/**
	 * If set, the legacy helper leaves the window's layout flags untouched on {@code install()}.
	 * If not set, the window is laid out in screen and without limits.
	 */
	public static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 1;

	/**
	 * Use this flag if you want the status bar (at the top of the screen) hidden
	 * to create a full-screen effect.
	 */
	public static final int FLAG_FULLSCREEN = 2;

	/**
	 * Use this flag if you want the navigation bar (at the bottom of the screen)
	 * hidden to create a full-screen effect.
	 */
	public static final int FLAG_HIDE_NAVIGATION = 4 | FLAG_FULLSCREEN;

	/** The current mode configured for this helper object. */
	protected int mode;

	/** The activity whose UI we are controlling. */
	protected Activity activity;

	/** Callback for UI visibility changes. */
	public interface Listener {
		public void onVisibilityChanged();
	}
	/**
	 * Shared do-nothing listener, so the listener field is never null and callers need no null
	 * check.
	 */
	private static Listener noopListener = new Listener() {
		@Override
		public void onVisibilityChanged() {
		}
	};
	protected Listener listener = noopListener;

	/** The view that has the system UI visibility flags. */
	protected View decorView;

	/**
	 * Creates a ImmersiveHelper instance with the given activity and mode.
	 * The 'activity' parameter must be a reference to the calling activity. The
	 * 'mode' parameter indicates what effect to use; its value should be a combination
	 * of the {@code FLAG_} constants in this class.
	 *
	 * All objects constructed through this method should have {@code install()} called by the client
	 * prior to use.
	 *
	 * @param activity The calling activity.
	 * @param mode The mode (uses {@code FLAG_} constants from this class.)
	 */
	public static ImmersiveHelper create(Activity activity, View decorView, int mode) {
		// Always builds the system UI variant, whatever the platform level.
		return new SystemUiImmersiveHelper(activity, decorView, mode);
	}

	/**
	 * Base constructor.
	 * @param activity The calling activity.
	 * @param mode The mode (uses {@code FLAG_} constants from this class.)
	 */
	protected ImmersiveHelper(Activity activity, View decorView, int mode) {
		this.activity = activity;
		this.decorView = decorView;
		this.mode = mode;
	}

	/**
	 * Installs the helper. This method must be called by an activity
	 * prior to using the helper.
	 */
	public abstract void install();

	/**
	 * Reports what the subclass last recorded, which may differ from what is on screen.
	 */
	public abstract boolean isShown();

	public abstract void hide();

	public abstract void show();

	/**
	 * Picks the opposite of the current state, so its result depends on how each subclass keeps
	 * isShown() up to date.
	 */
	public void toggle() {
		if(isShown()){
			hide();
		}else{
			show();
		}
	}

	public void setListener(Listener listener) {
		// A null listener falls back to the shared no-op one.
		this.listener = listener == null ? noopListener : listener;
	}
}
