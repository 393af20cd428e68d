/*
 * Makes sure VideoRecorderActivity holds both camera and microphone permission before recording.
 * If both are already granted, the activity is told at once; otherwise the system is asked with
 * request code 0. onPermissionsResult handles that answer. On a denial it shows a dialog that
 * cannot be dismissed by tapping outside it, offering to exit and, depending on whether the system
 * will still prompt, either opening the app's settings or asking again.
 */
package com.dalvinor.momentslibrary.video;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * 视频录制模块权限检测
 */
final class VideoRecorderPermissions {
    /**
     * Both permissions are requested together, and the granted path is taken only when all of them
     * are held.
     */
    private static final String[] PERMISSIONS =  {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};

    /**
     * 获取录制权限
     *
     * @param activity VideoRecorderActivity
     */
    static void checkAndRequestPermissions(final VideoRecorderActivity activity) {
        // 动态权限申请
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS)) {
            activity.onCameraPermissionGranted();
        } else {
            // Code 0 is the one case onPermissionsResult handles.
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 0);
        }
    }

    /**
     * 权限申请结果处理
     *
     * @param activity       VideoRecorderActivity
     * @param requestCode    int
     * @param grantResultArr int[]
     */
    static void onPermissionsResult(final VideoRecorderActivity activity, int requestCode, int[] grantResultArr) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case 0:
                if (PermissionUtils.verifyPermissions(grantResultArr)) {
                    // Permission Granted
                    activity.onCameraPermissionGranted();
                } else {
                    // Permission Denied
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
                        // Never ask again is checked, so permission denied occurred
                        // 用户关闭了权限
                        activity.permissionPending = false;
                        // When the system will no longer show the prompt, the only way left to
                        // grant access is the settings screen, so that is what this dialog offers.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setCancelable(false);
                        builder.setTitle("提示");
                        builder.setMessage("摄像头和麦克风权限被禁止,应用无法正常运行，请前往设置界面打开相关权限");
                        builder.setNegativeButton("退出", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                        builder.setPositiveButton("去设置", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's details page through a package: URI, and the
                                // activity finishes right away, so coming back from settings does
                                // not return to it.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        });
                        builder.create().show();
                    } else {
                        // User denied permission, but did not checked "Never ask again"
                        activity.permissionPending = false;
                        // The system will still show the prompt here, so this dialog offers a
                        // retry instead of the settings screen.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setCancelable(false);
                        builder.setTitle("提示");
                        builder.setMessage("您必须允许本应用访问摄像头和麦克风,否则本功能将无法正常运行");
                        builder.setNegativeButton("退出", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                        builder.setPositiveButton("重试", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying runs the whole check again, which prompts again if
                                // access is still missing; the cycle can repeat as often as the
                                // user denies.
                                checkAndRequestPermissions(activity);
                            }
                        });
                        builder.create().show();
                    }
                }
                break;
            default:
                break;
        }
    }
}
