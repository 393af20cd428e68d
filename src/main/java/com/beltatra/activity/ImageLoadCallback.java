/*
 * Receives the downloaded cover bitmap for an image-mode maxim and reveals it on the splash
 * screen. It fades the image in over 500 ms, adds a 1000 ms zoom-out from 105% in fullscreen mode,
 * and then replaces the splash duration.
 */
package com.beltatra.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.beltatra.utils.ImageDownloader;

final class ImageLoadCallback implements ImageDownloader.BitmapCallback {
	final SplashActivity activity;

	ImageLoadCallback(SplashActivity a) {
		activity = a;
	}

	@Override
	public final void onResult(boolean success, Bitmap bitmap) {
		// Nothing is shown when the download failed or the activity has already begun leaving, so
		// a closing screen gets no animation.
		if (success && bitmap != null && activity.finishing == false) {
			Animation scaleAnimation = new ScaleAnimation(1.05f, 1.0f, 1.05f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setFillAfter(true);
			scaleAnimation.setDuration(1000);

			Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setDuration(500);

			AnimationSet animationSet = new AnimationSet(true);
			animationSet.setFillAfter(true);
			animationSet.addAnimation(alphaAnimation);
			if (activity.maximInfo.isFullscreenMode())
				animationSet.addAnimation(scaleAnimation);
			animationSet.setAnimationListener(new ImageAnimationListener(this));
			activity.coverImage.startAnimation(animationSet);
			activity.coverImage.setImageBitmap(bitmap);
			activity.coverImage.setVisibility(View.VISIBLE);

			// Delay seconds become milliseconds, with fallback and cap: 0 s gives 0 ms, under
			// 1000, so 4000; 3 s gives 3000; 15 s gives 15000, capped to 10000.
			activity.showTime = activity.maximInfo.getDelaySeconds() * 1000 >= 1000 ? activity.maximInfo.getDelaySeconds() * 1000 : 4000;
			if (activity.showTime > 10000)
				activity.showTime = 10000;
		}
	}

	@Override
	public final Bitmap fetchBitmap(String filename) {
		return null;
	}
}
