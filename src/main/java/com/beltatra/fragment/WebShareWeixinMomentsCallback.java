/*
 * Forwards the page's share details unchanged to WebShareListener.shareToWeixin with mode 1. The
 * two sibling callbacks pass 0 and 2.
 */
package com.beltatra.fragment;

final class WebShareWeixinMomentsCallback
implements WebViewBaseFragment.ShareCallback {

	final WebShareListener parent;

	WebShareWeixinMomentsCallback(WebShareListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onShareInfo(String title, String summary, String image, String link) {
		WebShareListener.shareToWeixin(this.parent, title, summary, image, link, 1);
	}

}
