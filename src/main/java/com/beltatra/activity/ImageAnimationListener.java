/*
 * Listens to the cover image's reveal animation and keeps the callback that created it, but does
 * nothing on start, repeat or end of the animation.
 */
package com.beltatra.activity;

import android.view.animation.Animation;

final class ImageAnimationListener implements Animation.AnimationListener {

	final ImageLoadCallback callback;

	ImageAnimationListener(ImageLoadCallback c) {
		this.callback = c;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
	}
}
