/*
 * Receives a page's share details and stores title, summary, image and link on the fragment, with
 * title and summary cut to at most 50 characters. It then closes the wait dialog and opens
 * UserPickerActivity with request code 1002.
 */
package com.beltatra.fragment;

import com.beltatra.activity.UserPickerActivity;

final class WebShareChatCallback
implements WebViewBaseFragment.ShareCallback {

	final WebShareListener parent;

	WebShareChatCallback(WebShareListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onShareInfo(String title, String summary, String image, String link) {
		// Title and summary must not be null, since length() is called on them. An 80-character
		// title keeps its first 50 characters.
		if( title.length() > 50 )
			title = title.substring( 0, 50 );
		if( summary.length() > 50 )
			summary = summary.substring( 0, 50 );
		this.parent.outer.fragment.shareTitle = title;
		this.parent.outer.fragment.shareSummary = summary;
		this.parent.outer.fragment.shareImage = image;
		this.parent.outer.fragment.shareLink = link;
		WebViewBaseFragment.dismissWaitDialog(this.parent.outer.fragment);
		
		UserPickerActivity.launch( this.parent.outer.fragment.getActivity(), 1002, null, false, true, true, false, 1, 1, null );
	}

}
