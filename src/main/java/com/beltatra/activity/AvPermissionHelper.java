/*
 * Checks that the call screen holds both camera and microphone access and, if it does, calls the
 * activity's onAvPermissionsGranted. If either is missing, it asks the system with request code 4.
 * handlePermissionResult takes the code and results the activity receives. On success it continues
 * the same way; on refusal it shows a dialog that can only be closed through its buttons. A
 * refusal the system would still ask about again offers retry or exit, and one it would not ask
 * about again offers settings or exit.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class AvPermissionHelper {
    private static final String[] AV_PERMISSIONS = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
    private static final int REQUEST_ALLOWAVPERMISSIONS = 4;

    private AvPermissionHelper() {
    }

    static void requestAvPermissions(CallActivity activity) {
        // Both permissions must already be held; if only one is held, the request still names
        // both.
        if (PermissionUtils.hasSelfPermissions(activity, AV_PERMISSIONS)) {
            activity.onAvPermissionsGranted();
        } else {
            // The result comes back under this code, and handlePermissionResult ignores every
            // other code.
            ActivityCompat.requestPermissions(activity, AV_PERMISSIONS, REQUEST_ALLOWAVPERMISSIONS);
        }

    }


    static void handlePermissionResult(CallActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ALLOWAVPERMISSIONS:
                // verifyPermissions needs every entry in grantResults to be granted, so refusing
                // either camera or microphone leads to a dialog.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onAvPermissionsGranted();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, AV_PERMISSIONS)) {
                    // The flag is cleared on both refusal paths but not on the grant path.
                    activity.waitingPermission = false;
                    AlertDialog.Builder builder;
                    (builder = new AlertDialog.Builder(activity)).setCancelable(false);
                    builder.setTitle("提示");
                    builder.setMessage("您必须允许本应用访问摄像头和麦克风,否则本功能将无法正常运行");
                    builder.setNegativeButton("退出", new CallActivity.RationaleExitListener(activity));
                    builder.setPositiveButton("重试", new CallActivity.RationaleRetryListener(activity));
                    builder.create().show();
                } else {
                    // Permission permanently denied: offer to open the settings screen
                    activity.waitingPermission = false;
                    AlertDialog.Builder builder;
                    (builder = new AlertDialog.Builder(activity)).setCancelable(false);
                    builder.setTitle("提示");
                    builder.setMessage("摄像头和麦克风权限被禁止,应用无法正常运行，请前往设置界面打开相关权限");
                    builder.setNegativeButton("退出", new CallActivity.NeverAskExitListener(activity));
                    builder.setPositiveButton("去设置", new CallActivity.NeverAskSettingsListener(activity));
                    builder.create().show();
                }
            // Codes other than 4, and the end of the handled case, land here and just return.
            default:
                return;
        }

    }

}
