/*
 * Reference-counted loading dialog: each show request increments a counter and shows the dialog
 * only on the first request. Each dismissal decrements the counter and hides the dialog when it
 * reaches zero.
 */
package com.beltatra.util;

import android.app.Dialog;
import android.content.Context;

import com.beltatra.banbi.R;
import com.beltatra.dialog.LoadingDialog;

public final class LoadingDialogManager {
    public Dialog dialog = null;
    public int refCount = 0;

    //显示等待对话框
    private void showWaitDialog(Context context, String message) {
        if (dialog == null) {
            if (message == null)
                message = context.getString(R.string.please_waiting_process);
            dialog = LoadingDialog.create(context, message);
        }

        // If the dialog was closed some other way, the count is reset so the next request shows it
        // again.
        if (!dialog.isShowing()) {
            refCount = 0;
        }

        if (refCount == 0)
            dialog.show();
        refCount++;
    }
    public final void dismissWaitDialog() {
        refCount--;
        if (refCount == 0)
            dialog.dismiss();
    }
}
