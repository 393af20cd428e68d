/*
 * Runnable that keeps a WebViewBaseFragment reference, but its run method is empty, so executing
 * it has no effect.
 */
package com.beltatra.fragment;

final class DroppedJsCommandRunnable
implements Runnable {

	final WebViewBaseFragment fragment;

	DroppedJsCommandRunnable(WebViewBaseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run ( ) {
	}

}
