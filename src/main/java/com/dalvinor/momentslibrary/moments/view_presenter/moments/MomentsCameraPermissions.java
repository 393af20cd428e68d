/*
 * Runs the camera permission flow for `MomentsFragment` using PermissionsDispatcher's
 * `PermissionUtils` and request code 1. `requestCamera` opens the camera when the permission is
 * already held and otherwise asks for it. `onRequestPermissionsResult`, fed the fragment's result,
 * opens the camera on a grant. On a denial it shows either a dialog leading to the app's system
 * settings or a dialog that retries the request.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.moments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import permissions.dispatcher.PermissionUtils;

final class MomentsCameraPermissions {
    /**
     * The single permission used for the check, the request and the rationale query.
     */
    private static final String[] CAMERA_PERMISSIONS = new String[]{"android.permission.CAMERA"};

    static void requestCamera(MomentsFragment target) {
        if (PermissionUtils.hasSelfPermissions((Context)target.getActivity(), CAMERA_PERMISSIONS)) {
            target.openCamera();
        } else {
            // Request code 1 must match the only case handled in `onRequestPermissionsResult`.
            target.requestPermissions(CAMERA_PERMISSIONS, 1);
        }

    }

    static void onRequestPermissionsResult(final MomentsFragment target, int requestCode, int[] grantResults) {
        // Results for any other request code are ignored.
        switch(requestCode) {
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.openCamera();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, CAMERA_PERMISSIONS)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(target.getContext());
                    // Not cancelable, so the dialog closes only through its two buttons; the
                    // negative one just closes it.
                    builder.setCancelable(false);
                    builder.setTitle("提示");
                    builder.setMessage("摄像头权限被禁止,"+"本功能将无法正常运行，请前往设置界面打开相关权限");
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // A "package" URI naming this app opens its system details page.
                                // If no activity can handle it, the exception message is shown as
                                // a toast.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", target.getContext().getPackageName(), null));
                                target.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(target.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                    builder.create().show();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(target.getContext());
                    builder.setCancelable(false);
                    builder.setTitle("提示");
                    builder.setMessage("您必须允许本应用访问摄像,否则本功能将无法正常运行");
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestCamera(target);
                        }
                    });
                    builder.create().show();
                }
        }

    }
}
