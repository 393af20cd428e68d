package com.beltatra.fragment;

import android.content.DialogInterface;

final class WebViewBaseFragment$18$3
implements DialogInterface.OnDismissListener {

	final WebViewBaseFragment$18 task;

	WebViewBaseFragment$18$3(WebViewBaseFragment$18 task) {
		this.task = task;
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		// Dismiss clears the dialog reference, the same as cancel.
		this.task.fragment.alertDialog = null;
	}

}
