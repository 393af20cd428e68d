package com.beltatra.activity;

import android.content.DialogInterface;

/**
 * Cancelling the head-image source dialog closes the transparent host behind it.
 */
final class ChangeHeadCancelListener implements DialogInterface.OnCancelListener {
    final TransparentActivity activity;

    ChangeHeadCancelListener(TransparentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
