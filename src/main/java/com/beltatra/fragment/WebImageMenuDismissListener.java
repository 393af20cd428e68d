/*
 * Clears the fragment's alertDialog field whenever the image menu dialog is dismissed, including
 * after an item click.
 */
package com.beltatra.fragment;

import android.content.DialogInterface;

final class WebImageMenuDismissListener
implements DialogInterface.OnDismissListener {

	final WebImageMenuTask task;

	WebImageMenuDismissListener(WebImageMenuTask task) {
		this.task = task;
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		this.task.fragment.alertDialog = null;
	}

}
