/*
 * Checks and requests the camera permission for MineFragment and handles the answer. If CAMERA is
 * already held, it calls allowCameraPermission at once; otherwise it asks the system with request
 * code 16, and the result is handled in onRequestPermissionsResult. A grant calls
 * allowCameraPermission, and a denial shows either a dialog that leads to the app's settings page
 * or a short toast.
 */
package com.beltatra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.beltatra.banbi.R;

import permissions.dispatcher.PermissionUtils;

@SuppressWarnings({"Dangerous", "unused"})
final class CameraPermissionHelper {
  // Must equal the literal passed to requestPermissions below, or the result never reaches the
  // matching case in onRequestPermissionsResult.
  private static final int REQUEST_ALLOWCAMERAPERMISSION = 16;
  private static final String[] cameraPermissions = new String[]{"android.permission.CAMERA"};

  private CameraPermissionHelper() {
  }

  static void requestCameraPermission(final MineFragment target) {

    if (PermissionUtils.hasSelfPermissions(target.getActivity(), cameraPermissions)) {
      target.allowCameraPermission();
    } else {
      target.requestPermissions(cameraPermissions, 16);
    }
  }

  static void onRequestPermissionsResult(final MineFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ALLOWCAMERAPERMISSION:
        // True only when every entry in grantResults is granted.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.allowCameraPermission();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, cameraPermissions)) {//权限不可用且不再询问
            // Once the system stops showing its prompt, the settings screen is the only place the
            // user can still grant the permission, so the dialog offers a way there.
            AlertDialog.Builder builder = new AlertDialog.Builder(target.getActivity());
            //自定义标题
            builder.setTitle("拍照（摄像头）权限权限被禁止,请前往设置界面打开权限");

            //设置按钮
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

              }
            });
            builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                //跳转到权限设置界面
                final Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The "package" scheme with this app's package name makes the settings screen open
                // this app's own details page.
                i.setData(Uri.fromParts("package", target.getActivity().getPackageName(), null));
                target.startActivityForResult(i, MineFragment.REQUEST_ACTION_SETTINGS);
              }
            });
            builder.create().show();
          } else {//权限不可用但可以继续询问
            Toast.makeText(target.getContext(), R.string.string_has_no_camera_permission, Toast.LENGTH_SHORT).show();
          }
        }
        break;
    }
  }
}
