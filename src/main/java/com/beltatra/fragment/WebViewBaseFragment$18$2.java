package com.beltatra.fragment;

import android.content.DialogInterface;

final class WebViewBaseFragment$18$2
implements DialogInterface.OnCancelListener {

	final WebViewBaseFragment$18 task;

	WebViewBaseFragment$18$2(WebViewBaseFragment$18 task) {
		this.task = task;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		// Cancel clears the dialog reference, the same as dismiss.
		this.task.fragment.alertDialog = null;
	}

}
