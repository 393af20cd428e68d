/*
 * Handles camera and phone-call permissions for the object info screen, with request codes 1 and
 * 2. A request method goes straight to openCamera or onCallPhoneGranted when access is held, and
 * handlePermissionResult sends a successful result to the same method. A camera refusal shows a
 * toast when the system would ask again and a settings dialog when it would not. A phone refusal
 * shows a dialog with the same title in both cases: with a retry listener when the system would
 * ask again, and a settings listener when it would not.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import permissions.dispatcher.PermissionUtils;

final class ObjectInfoPermissionHelper {
    private static final String[] CAMERA_PERMISSIONS = new String[]{"android.permission.CAMERA"};
    private static final String[] CALL_PHONE_PERMISSIONS = new String[]{"android.permission.CALL_PHONE"};
    /**
     * Both codes are matched in handlePermissionResult, so a changed value must still differ from
     * the other.
     */
    private static final int REQUEST_ALLOWCAMERAPERMISSION = 1;
    private static final int REQUEST_ALLOWCALLPHONE = 2;

    private ObjectInfoPermissionHelper() {
    }

    static void requestCameraPermission(ObjectInfoActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.openCamera();
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, REQUEST_ALLOWCAMERAPERMISSION);
        }

    }



    /**
     * With CALL_PHONE granted, either now or after the request, the flow continues through
     * onCallPhoneGranted.
     */
    static void requestCallPhonePermission(ObjectInfoActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, CALL_PHONE_PERMISSIONS)) {
            activity.onCallPhoneGranted();
        } else {
            ActivityCompat.requestPermissions(activity, CALL_PHONE_PERMISSIONS, REQUEST_ALLOWCALLPHONE);
        }

    }


    static void handlePermissionResult(ObjectInfoActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ALLOWCAMERAPERMISSION:
                // Only a granted result opens the camera, through the same method the direct path
                // uses.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openCamera();
                } else {
                    if (PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
                        Toast.makeText(activity.getBaseContext(), R.string.string_has_no_camera_permission, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // This dialog keeps the default cancelable setting, so closing it with back
                    // runs neither listener.
                    AlertDialog.Builder builder;
                    (builder = new AlertDialog.Builder(activity)).setTitle("拍照（摄像头）权限被禁止,请前往设置界面打开权限");
                    builder.setNegativeButton("取消", new ObjectInfoActivity.CameraCancelListener(activity));
                    builder.setPositiveButton("去设置", new ObjectInfoActivity.CameraSettingsListener(activity));
                    builder.create().show();
                }
                break;
            case REQUEST_ALLOWCALLPHONE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onCallPhoneGranted();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, CALL_PHONE_PERMISSIONS)) {
                    AlertDialog.Builder builder;
                    (builder = new AlertDialog.Builder(activity)).setTitle("拨打电话权限被禁止,请前往设置界面打开权限");
                    builder.setNegativeButton("取消", new ObjectInfoActivity.CallPhoneRationaleCancelListener(activity));
                    builder.setPositiveButton("重试", new ObjectInfoActivity.CallPhoneRetryListener(activity));
                    builder.create().show();
                } else {
                    // Permission permanently denied: offer to open the settings screen
                    AlertDialog.Builder builder;
                    (builder = new AlertDialog.Builder(activity)).setTitle("拨打电话权限被禁止,请前往设置界面打开权限");
                    builder.setNegativeButton("取消", new ObjectInfoActivity.CallPhoneCancelListener(activity));
                    builder.setPositiveButton("去设置", new ObjectInfoActivity.CallPhoneSettingsListener(activity));
                    builder.create().show();
                }
            // Codes other than 1 and 2, and the end of the handled case, land here and return.
            default:
                return;
        }

    }

}
