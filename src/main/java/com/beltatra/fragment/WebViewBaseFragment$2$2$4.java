package com.beltatra.fragment;

final class WebViewBaseFragment$2$2$4
implements WebViewBaseFragment.ShareCallback {

	final WebViewBaseFragment$2$2 parent;

	WebViewBaseFragment$2$2$4(WebViewBaseFragment$2$2 parent) {
		this.parent = parent;
	}

	@Override
	public final void onShareInfo(String title, String summary, String image, String link) {
		// The fields are passed unchanged with 0; sibling callbacks pass 1 and 2.
		WebViewBaseFragment$2$2.access$3500(this.parent, title, summary, image, link, 0);
	}

}
