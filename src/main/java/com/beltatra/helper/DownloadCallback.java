/*
 * Forwards download events from UpdateManager to a progress dialog. Progress moves the bar.
 * Completion and failure both clear the manager's downloading flag before dismissing the dialog,
 * so the dialog's DismissListener does not cancel a download that has already ended.
 */
package com.beltatra.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;

final class DownloadCallback implements UpdateManager.DownloadListener {
    final UpdateManager manager;
    final ProgressDialog dialog;
    final Activity activity;
    final IMClientApplication application;

    DownloadCallback(UpdateManager manager, ProgressDialog dialog, Activity activity, IMClientApplication application) {
        this.manager = manager;
        this.dialog = dialog;
        this.activity = activity;
        this.application = application;
    }

    @Override
    public void onDownloadProgress(int progress) {
        // The value is a percentage from 0 to 100, which matches the dialog's max of 100.
        dialog.setProgress(progress);
    }

    @Override
    public void onDownloadFailed() {
        // After a failure a long toast is shown. If a forced update is still pending, a manual
        // check runs again, which brings back the update prompt.
        manager.downloading = false;
        dialog.dismiss();
        Toast.makeText(activity, application.getString(R.string.download_update_apk_fail), Toast.LENGTH_LONG).show();
        // 如果强制升级, 要重新开始下载
        if(manager.hasForceUpdate())
            manager.checkForUpdate(activity, true);
    }

    @Override
    public void onDownloadOver() {
        manager.downloading = false;
        dialog.dismiss();
    }
}
