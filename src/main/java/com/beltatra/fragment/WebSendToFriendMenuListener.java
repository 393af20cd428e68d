/*
 * Handles ActionSheet callbacks. Both a() and a(int) clear the fragment's actionSheet field, and
 * choosing item 0 opens UserPickerActivity with request code 1007. Any other item only clears the
 * field.
 */
package com.beltatra.fragment;

import com.baoyz.actionsheet.ActionSheet;
import com.beltatra.activity.UserPickerActivity;

final class WebSendToFriendMenuListener
implements ActionSheet.a_2 {

	final WebTitleBarCallback parent;

	WebSendToFriendMenuListener(WebTitleBarCallback parent) {
		this.parent = parent;
	}

	@Override
	public final void a() {
		this.parent.fragment.actionSheet = null;
	}

	@Override
	public final void a(int which) {
		this.parent.fragment.actionSheet = null;
		if (which == 0) {
			UserPickerActivity.launch( this.parent.fragment.getActivity(), 1007, null, false, true, true, false, 1, 1, null );
			return;
		}

	}

}
