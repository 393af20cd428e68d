/*
 * Acts on an item chosen from the image menu built by WebImageMenuTask: it first dismisses the
 * dialog and clears the fragment's alertDialog field, then maps the item index to an action.
 */
package com.beltatra.fragment;

import android.content.DialogInterface;

import com.beltatra.util.FileOpener;
import com.beltatra.zxing.activity.ScanQrActivityCapture;

final class WebImageMenuClickListener
implements DialogInterface.OnClickListener {

	final WebImageMenuTask task;

	WebImageMenuClickListener(WebImageMenuTask task) {
		this.task = task;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
        this.task.fragment.alertDialog = null;
        // Index 0 saves the cached image file. Index 1 exists only when QR text was decoded, and
        // it passes that text to ScanQrActivityCapture.handleResult. Any other index does nothing.
        switch (which) {
            case 0: {
            	FileOpener.saveImage(this.task.fragment.getActivity(), this.task.cacheFile.getAbsolutePath());
                break;
            }
            case 1: {
                ScanQrActivityCapture.handleResult( this.task.fragment.getActivity(), this.task.qrContent, false);
                break;
            }
            default: {
            	break;
            }
        }
	}

}
