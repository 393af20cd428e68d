package com.beltatra.fragment;

import android.view.Gravity;
import android.view.KeyEvent;

import com.baoyz.actionsheet.ActionSheet;
import com.beltatra.banbi.R;
import com.beltatra.dialog.ShareDialog;

/**
 * The title bar of a web page: back goes back in the page before it closes the window, the
 * button the page added answers the page, and "more" shares the page: the full share sheet when
 * the page allows sharing, else a sheet that sends the link to a chat.
 */
final class WebTitleBarCallback
implements PublicTitleFragment.PublicTitleCallback {

	final WebViewBaseFragment fragment;

	WebTitleBarCallback(WebViewBaseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onTitleClick() {
	}

	@Override
	public final void onBack() {
		if (!this.fragment.handleKeyBack(KeyEvent.KEYCODE_BACK)) {
			WebViewBaseFragment.finishWebView(this.fragment);
		}
	}

	@Override
	public final void onClose() {
		WebViewBaseFragment.finishWebView(this.fragment);
	}

	@Override
	public final void onAction() {
		this.fragment.onTitleAction();
	}

	@Override
	public final void onSlidingMenu() {
	}

	@Override
	public final void onMore() {
		if (this.fragment.getActivity() == null) {
			return;
		}
		if (this.fragment.shareAllowed) {
			ShareDialog dialog = new ShareDialog(this.fragment.getActivity(), this.fragment.onExit());
			dialog.listener = new WebShareListener(this);
			dialog.setCanceledOnTouchOutside(true);
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.show();
			return;
		}
		ActionSheet.c sheet = ActionSheet.a(this.fragment.getActivity(), this.fragment.getFragmentManager());
		sheet.a = this.fragment.getString(R.string.button_cancel);
		sheet.b = new String[]{ this.fragment.getString(R.string.web_view_send_to_friend) };
		sheet.c = true;
		sheet.d = new WebSendToFriendMenuListener(this);
		this.fragment.actionSheet = sheet.a();
	}

	@Override
	public final void onSearch() {
	}

}
