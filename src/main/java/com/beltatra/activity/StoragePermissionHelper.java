/*
 * Requests storage read and write plus phone-state access for the main screen in one request with
 * code 8, then calls MainActivity's static onStoragePermissionGranted. handlePermissionResult
 * continues that way only when all three are granted. Any refusal shows a dialog that can only be
 * closed through its buttons. That dialog offers retry or exit while the system would still ask
 * again, and settings or exit when it would not.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class StoragePermissionHelper {
   
    private static final int REQUEST_ALLOWREADEXTERNALSTORAGE = 8;
    /**
     * READ_PHONE_STATE is bundled into the same request, so refusing it alone blocks the grant
     * path just as refusing storage does.
     */
    private static final String[] STORAGE_PERMISSIONS = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

    private StoragePermissionHelper() {
    }

    static void requestStoragePermissions(MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            // The grant hook is static: it is called on the class, not on the activity passed in.
            MainActivity.onStoragePermissionGranted();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, REQUEST_ALLOWREADEXTERNALSTORAGE);
        }

    }


    static void handlePermissionResult(MainActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ALLOWREADEXTERNALSTORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    MainActivity.onStoragePermissionGranted();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, STORAGE_PERMISSIONS)) {
                    AlertDialog.Builder builder;
                    (builder = new AlertDialog.Builder(activity)).setCancelable(false);
                    builder.setTitle("提示");
                    builder.setMessage("您必须允许本应用具备读取存储(照片、媒体内容和文件)或读取手机状态权限,否则将无法正常运行");
                    builder.setNegativeButton("退出", new MainActivity.RationaleExitListener(activity));
                    builder.setPositiveButton("重试", new MainActivity.RationaleRetryListener(activity));
                    builder.create().show();
                } else {
                    // Permission permanently denied: offer to open the settings screen
                    AlertDialog.Builder builder;
                    (builder = new AlertDialog.Builder(activity)).setCancelable(false);
                    builder.setTitle("提示");
                    builder.setMessage("读取存储(照片、媒体内容和文件)或读取手机状态权限权限被禁止,应用无法正常运行，请前往设置界面打开存储权限");
                    builder.setNegativeButton("退出", new MainActivity.NeverAskExitListener(activity));
                    builder.setPositiveButton("去设置", new MainActivity.NeverAskSettingsListener(activity));
                    builder.create().show();
                }
            // Other codes, and the end of the handled case, land here and just return.
            default:
                return;
        }

    }
}
