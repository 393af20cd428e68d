/*
 * Loads the cached maxims into the shared manager and then picks one and shows it on the splash
 * activity. computeInBackground restores the last shown index, the last fetch date and the
 * serialized maxim list; deliverResult then applies the display rules to the activity's fields and
 * views. A null target makes both steps do nothing.
 */
package com.beltatra.activity;

import android.view.View;
import android.widget.RelativeLayout;

import com.beltatra.app.IMClientApplication;
import com.beltatra.session.MaximManager;
import com.beltatra.util.WeakAsyncTask;
import com.beltatra.utils.ImageDownloader;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

final class MaximLoadTask extends WeakAsyncTask {
	final SplashActivity activity;

	MaximLoadTask(SplashActivity a, SplashActivity cxt) {
		super(cxt);
		activity = a;
	}

	@Override
	protected final Object computeInBackground(Object target) {
		return readMaximCache((SplashActivity) target);
	}

	@Override
	protected final void deliverResult(Object target, Object param) {
		refreshMaxim((SplashActivity) target);
	}

	private static Object readMaximCache(SplashActivity target) {
		if (target == null)
			return null;
		MaximManager manager = IMClientApplication.getPreferenceHolder();
		// The index, date and list are replaced while holding the preferences lock, so code
		// synchronizing on the same object sees them change together.
		synchronized (manager.preferences) {
			manager.lastShowIndex = manager.preferences.getInt("lastShowIndex", 0);
			manager.lastGetMaximDate = manager.preferences.getLong("lastGetMaximDate", 0L);
			try {
				FileInputStream stream = manager.Context.openFileInput(manager.getStorageKey("maxims.bin"));
				try {
					manager.maxims = (List) new ObjectInputStream(stream).readObject();
				} finally {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same rules as SplashActivity.showMaxim.
	 */
	private static void refreshMaxim(SplashActivity target) {
		if (target == null)
			return;
		if (MaximManager.getInstance().lastGetMaximDate != 0) {
			long now = System.currentTimeMillis();
			// A fetch less than 86,400,000 ms (24 hours) away from now, in either direction,
			// suppresses the maxim; a date of 0 means none was recorded.
			if (Math.abs(now - MaximManager.getInstance().lastGetMaximDate) < 24 * 60 * 60 * 1000) {
				return;
			}
		}
		target.maximInfo = IMClientApplication.getPreferenceHolder().pickMaxim(true);
		String header = "";
		String from = null;
		if (target.maximInfo != null) {
			if (target.maximInfo.isImageMode() == false) {
				header = target.maximInfo.getMaxim();
				from = target.maximInfo.getFrom();
			}
			if (target.maximInfo.isImageMode()) {
				// Provisional duration while the image downloads; ImageLoadCallback overwrites it
				// once the bitmap arrives.
				target.showTime = SplashActivity.SHOW_TIME_MAX;
				if (target.maximInfo.isFullscreenMode()) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) target.coverImage.getLayoutParams();
					// Fullscreen mode removes the cover image's margins so it fills its parent.
					lp.setMargins(0, 0, 0, 0);
				}
				ImageDownloader.getInstance().displayImage(IMClientApplication.getLoginInformation().buildPhotoUrl(target.maximInfo.getImageFile()),
						target.maximInfo.getImageFile(), null, true, new ImageLoadCallback(target));
				return;
			}
			if (header != null) {
				// 150 ms per character, capped: a 12-character maxim gives 1800 ms, a 40-character
				// one gives 6000, cut to 3000.
				target.showTime = header.length() * 150;
				if (target.showTime > SplashActivity.SHOW_TIME_MAX)
					target.showTime = SplashActivity.SHOW_TIME_MAX;
			} else {
				// A null maxim text leaves showTime at 0, so the next tick leaves the splash.
				target.showTime = 0;
			}

			// The author line gets a dash prefix only when non-empty; a null stays null.
			if (from != null && from.length() > 0)
				from = "-- " + from;
			target.maximView.setText(header);
			target.maximFromView.setText(from);
			target.coverImage.setVisibility(View.GONE);
		}
	}
}
