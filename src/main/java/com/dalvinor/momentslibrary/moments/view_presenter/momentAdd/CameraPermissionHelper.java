/*
 * Gates launching the camera on the CAMERA runtime permission for MomentAddFragment.
 * requestCameraPermission launches at once when the permission is held and otherwise asks through
 * the fragment with RC_CAMERA. onRequestPermissionsResult, given that same code, launches on
 * grant; on denial it shows a non-cancelable dialog that either opens this app's system settings
 * page or retries the request.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import permissions.dispatcher.PermissionUtils;

final  class CameraPermissionHelper {
        // 权限请求验证码
    private static final int RC_CAMERA = 0x0002;
    /**
     * The single permission that is both checked and requested.
     */
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * The parameter is a fragment despite its name; asking through it delivers the result to the
     * fragment's onRequestPermissionsResult.
     */
    static void requestCameraPermission(MomentAddFragment activity) {
        // The permission check needs a Context, so the host activity is used.
        if (PermissionUtils.hasSelfPermissions(activity.getActivity(), CAMERA_PERMISSIONS)){
            activity.launchCamera();
        } else {
            activity.requestPermissions(
                    CAMERA_PERMISSIONS,
                    RC_CAMERA);
        }

    }

    /**
     * 请求权限结果
     * @param requestCode 请求码
     * @param grantResults
     */
    static void onRequestPermissionsResult(final MomentAddFragment activity, int requestCode, int[] grantResults) {
        // Results with any other request code are ignored.
        switch (requestCode){
            case RC_CAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.launchCamera();
                } else {
                    // After a denial, a false rationale flag typically means the user chose not to
                    // be asked again, so a new request would not show a prompt; the dialog sends
                    // the user to settings instead.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
                        AlertDialog.Builder normalDialog = new AlertDialog.Builder(activity.getContext());
                        // Non-cancelable, so the user has to pick one of the two buttons.
                        normalDialog.setCancelable(false);
                        normalDialog.setTitle("提示");
                        normalDialog.setMessage("摄像头权限被禁止,本功能将无法正常运行，请前往设置界面打开相关权限");
                        normalDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        normalDialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The package-scheme URI makes the settings screen open on this
                                // app's own details page.
                                Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                localIntent.setData(Uri.fromParts("package", activity.getActivity().getPackageName(), null));
                                activity.startActivity(localIntent);
                            }
                        });
                        // 显示
                        normalDialog.create().show();
                    } else {
                        // The rationale case means the system will still prompt, so this dialog
                        // offers a retry.
                        AlertDialog.Builder normalDialog = new AlertDialog.Builder(activity.getContext());
                        normalDialog.setCancelable(false);
                        normalDialog.setTitle("提示");
                        normalDialog.setMessage("您必须允许本应用访问摄像,否则本功能将无法正常运行");
                        normalDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        normalDialog.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Re-enters the request path, which launches the camera directly
                                // if the permission was granted in the meantime.
                                requestCameraPermission(activity);
                            }
                        });
                        // 显示
                        normalDialog.create().show();
                    }
                }
            default:break;
        }
    }
}
