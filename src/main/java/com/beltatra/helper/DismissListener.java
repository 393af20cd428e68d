/*
 * Handles dismissal of the download progress dialog. If the manager still marks a download as
 * running, it cancels it and drops its listener. If a forced update is pending, it then starts the
 * update check again as a manual check.
 */
package com.beltatra.helper;

import android.app.Activity;
import android.content.DialogInterface;

import com.beltatra.app.IMClientApplication;

final class DismissListener implements DialogInterface.OnDismissListener {
    final UpdateManager manager;
    final IMClientApplication application;
    final Activity activity;

    DismissListener(UpdateManager manager, IMClientApplication application, Activity activity) {
        this.manager = manager;
        this.application = application;
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // DownloadCallback clears downloading before it dismisses the dialog on completion or
        // failure, so only a dismissal made while the transfer is still running reaches this
        // branch.
        if(manager.downloading) {
            UpdateManager downloadManager = IMClientApplication.getUpdateManager();
            downloadManager.cancelled = true;
            downloadManager.listener = null;
            manager.downloading = false;
            // 如果强制升级, 要重新开始下载
            if(manager.hasForceUpdate())
                manager.checkForUpdate(activity, true);
        }
    }
}
