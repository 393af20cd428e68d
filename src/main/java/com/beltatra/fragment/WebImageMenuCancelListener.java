/*
 * When the image menu dialog is cancelled, clears the fragment's alertDialog field so it no longer
 * points at a closed dialog.
 */
package com.beltatra.fragment;

import android.content.DialogInterface;

final class WebImageMenuCancelListener
implements DialogInterface.OnCancelListener {

	final WebImageMenuTask task;

	WebImageMenuCancelListener(WebImageMenuTask task) {
		this.task = task;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		this.task.fragment.alertDialog = null;
	}

}
