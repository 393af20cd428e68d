package com.beltatra.fragment;

/**
 * Runnable whose run does nothing, so posting it has no effect.
 */
final class WebViewBaseFragment$10
implements Runnable {

	final WebViewBaseFragment fragment;

	WebViewBaseFragment$10(WebViewBaseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run ( ) {
	}

}
