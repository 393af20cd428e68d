/*
 * Follows the same flow as the camera helper, but for WebViewBaseFragment and two permissions:
 * RECORD_AUDIO under request code 14 and CAMERA under 15. Each request method either calls the
 * matching allow method at once when the permission is already held, or asks the system.
 * onRequestPermissionsResult then picks a branch by request code and calls the allow method when
 * every result is granted. On a denial it shows a settings dialog or a toast, depending on whether
 * the system will still prompt. It ignores request codes other than 14 and 15.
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
final class MediaPermissionHelper {
  // The two codes keep audio and camera results apart in one shared callback; each must match the
  // literal used in its request method.
  private static final int REQUEST_ALLOWRECORDAUDIOPERMISSION = 14;
  private static final int REQUEST_ALLOWCAMERAPERMISSION = 15;
  private static final String[] recordAudioPermissions = new String[]{"android.permission.RECORD_AUDIO"};
  private static final String[] cameraPermissions = new String[]{"android.permission.CAMERA"};

  private MediaPermissionHelper() {
  }

  static void requestRecordAudioPermission(final WebViewBaseFragment target) {

    if (PermissionUtils.hasSelfPermissions(target.getActivity(), recordAudioPermissions)) {
      target.allowRecordAudioPermission();
    } else {
      // A later grant arrives through onRequestPermissionsResult rather than here, so one call
      // runs allowRecordAudioPermission on one path or the other, not both.
      target.requestPermissions(recordAudioPermissions, 14);
    }
  }

  static void requestCameraPermission(final WebViewBaseFragment target) {

    if (PermissionUtils.hasSelfPermissions(target.getActivity(), cameraPermissions)) {
      target.allowCameraPermission();
    } else {
      target.requestPermissions(cameraPermissions, 15);
    }
  }

  static void onRequestPermissionsResult(final WebViewBaseFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ALLOWRECORDAUDIOPERMISSION:
        // Requires every entry in grantResults to be granted before recording is enabled.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.allowRecordAudioPermission();
        } else {
          // After a denial with "don't ask again", shouldShowRequestPermissionRationale returns
          // false, so only the settings page can still grant the permission.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, recordAudioPermissions)) {//权限不可用且不再询问
            AlertDialog.Builder builder = new AlertDialog.Builder(target.getActivity());
            //自定义标题
            builder.setTitle("语音（麦克风）权限权限被禁止,请前往设置界面打开权限");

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
                // The "package" scheme with this app's package name opens the app's own details
                // page in system settings.
                i.setData(Uri.fromParts("package", target.getActivity().getPackageName(), null));
                target.startActivityForResult(i, MineFragment.REQUEST_ACTION_SETTINGS);
              }
            });
            builder.create().show();
          } else {//权限不可用但可以继续询问
            Toast.makeText(target.getContext(), R.string.string_has_no_record_audio_permission, Toast.LENGTH_SHORT).show();
          }
        }
        break;
      case REQUEST_ALLOWCAMERAPERMISSION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.allowCameraPermission();
        } else {
          // Makes the same decision as the audio branch, using the camera permission array and the
          // camera toast text.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, cameraPermissions)) {//权限不可用且不再询问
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
