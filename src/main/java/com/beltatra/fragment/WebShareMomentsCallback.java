/*
 * Receives a page's share details and stores all four values on the fragment, with title and
 * summary cut to at most 50 characters. It then closes the wait dialog and starts
 * MomentAddActivity with request code 1006.
 */
package com.beltatra.fragment;

import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;

final class WebShareMomentsCallback
implements WebViewBaseFragment.ShareCallback {

	final WebShareListener parent;

	WebShareMomentsCallback(WebShareListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onShareInfo(String title, String summary, String image, String link) {
		if( title.length() > 50 )
			title = title.substring( 0, 50 );
		if( summary.length() > 50 )
			summary = summary.substring( 0, 50 );
		this.parent.outer.fragment.shareTitle = title;
		this.parent.outer.fragment.shareSummary = summary;
		this.parent.outer.fragment.shareImage = image;
		this.parent.outer.fragment.shareLink = link;
		WebViewBaseFragment.dismissWaitDialog(this.parent.outer.fragment);
		
		// The activity gets the truncated title, the image and the link from the fragment fields.
		// The stored summary is not passed on.
		MomentAddActivity.start(this.parent.outer.fragment.getActivity(), this.parent.outer.fragment.shareTitle,
				  parent.outer.fragment.shareImage, parent.outer.fragment.shareLink, 1006);
	}

}
