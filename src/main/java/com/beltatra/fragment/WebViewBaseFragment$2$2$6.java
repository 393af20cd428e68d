package com.beltatra.fragment;

final class WebViewBaseFragment$2$2$6
implements WebViewBaseFragment.ShareCallback {

	final WebViewBaseFragment$2$2 parent;

	WebViewBaseFragment$2$2$6(WebViewBaseFragment$2$2 parent) {
		this.parent = parent;
	}

	@Override
	public final void onShareInfo(String title, String summary, String image, String link) {
		// The fields are passed unchanged with 2; sibling callbacks pass 0 and 1.
		WebViewBaseFragment$2$2.access$3500(this.parent, title, summary, image, link, 2);
	}

}
