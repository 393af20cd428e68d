/*
 * Gates the chat screen's location, combined camera-and-microphone, microphone-only and
 * camera-only features behind runtime permissions, using request codes 9 to 12. Each request
 * method calls the matching grant hook of ChatActivity at once when access is already held, and
 * otherwise asks the system. handlePermissionResult routes a result by its code back to the same
 * hook on success. On refusal it shows a toast when the system would still ask again, and a
 * settings dialog when it would not, with cancel and settings listeners from ChatActivity.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import permissions.dispatcher.PermissionUtils;

final class ChatPermissionHelper {
    private static final String[] LOCATION_PERMISSIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static final String[] AV_PERMISSIONS = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
    private static final String[] AUDIO_PERMISSIONS = new String[]{"android.permission.RECORD_AUDIO"};
    private static final String[] CAMERA_PERMISSIONS = new String[]{"android.permission.CAMERA"};

    /**
     * The four codes must stay distinct from each other so handlePermissionResult can tell which
     * request a result belongs to.
     */
    private static final int REQUEST_ALLOWLOCATIONPERMISSION = 9;
    private static final int REQUEST_ALLOWAVPERMISSION = 10;
    private static final int REQUEST_ALLOWAUDIOPERMISSION = 11;
    private static final int REQUEST_ALLOWCAMERAPERMISSION = 12;

    private ChatPermissionHelper() {
    }

    static void requestLocationPermission(ChatActivity activity) {
        // hasSelfPermissions needs both location permissions, so holding only coarse location
        // still triggers a request.
        if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
            activity.onLocationPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_ALLOWLOCATIONPERMISSION);
        }

    }



    /**
     * Camera and microphone go out in one request under a single code, so the grant hook runs only
     * when both are granted.
     */
    static void requestAvPermissions(ChatActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, AV_PERMISSIONS)) {
            activity.onAvPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(activity, AV_PERMISSIONS, REQUEST_ALLOWAVPERMISSION);
        }

    }


    static void requestAudioPermission(ChatActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, AUDIO_PERMISSIONS)) {
            activity.onAudioPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(activity, AUDIO_PERMISSIONS, REQUEST_ALLOWAUDIOPERMISSION);
        }

    }


    /**
     * Checks CAMERA alone, unlike requestAvPermissions, which also needs RECORD_AUDIO.
     */
    static void requestCameraPermission(ChatActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.onCameraPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, REQUEST_ALLOWCAMERAPERMISSION);
        }

    }


    static void handlePermissionResult(ChatActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ALLOWLOCATIONPERMISSION:
                // Success needs every entry in grantResults to be granted, which for location
                // means both fine and coarse.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onLocationPermissionGranted();
                } else {
                    // A refusal the system would still ask about again only produces a toast; the
                    // break skips the settings dialog below.
                    if (PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
                        Toast.makeText(activity.getBaseContext(), R.string.string_has_no_location_permission, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    AlertDialog.Builder builder;
                    (builder = new AlertDialog.Builder(activity)).setTitle("定位（位置信息）权限被禁止,请前往设置界面打开定位（位置信息）权限");
                    builder.setNegativeButton("取消", new ChatActivity.LocationCancelListener(activity));
                    builder.setPositiveButton("去设置", new ChatActivity.LocationSettingsListener(activity));
                    builder.create().show();
                }
                break;
            case REQUEST_ALLOWAVPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onAvPermissionGranted();
                } else {
                    if (PermissionUtils.shouldShowRequestPermissionRationale(activity, AV_PERMISSIONS)) {
                        Toast.makeText(activity.getBaseContext(), R.string.string_has_no_av_permission, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    AlertDialog.Builder builder;
                    (builder = new AlertDialog.Builder(activity)).setTitle("语音（麦克风）视频（摄像头）权限权限被禁止,请前往设置界面打开权限");
                    builder.setNegativeButton("取消", new ChatActivity.AvCancelListener(activity));
                    builder.setPositiveButton("去设置", new ChatActivity.AvSettingsListener(activity));
                    builder.create().show();
                }
                break;
            case REQUEST_ALLOWAUDIOPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onAudioPermissionGranted();
                } else {
                    // The test is the reverse of the other cases: the settings dialog comes first,
                    // for a refusal the system will not ask about again, and the toasts handle the
                    // rest.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, AUDIO_PERMISSIONS)) {
                        AlertDialog.Builder builder;
                        (builder = new AlertDialog.Builder(activity)).setTitle("录音权限被禁止,请前往设置界面打开录音权限");
                        builder.setNegativeButton("取消", new ChatActivity.AudioCancelListener(activity));
                        builder.setPositiveButton("去设置", new ChatActivity.AudioSettingsListener(activity));
                        builder.create().show();
                        break;
                    }

                    // The toast text depends on the activity's p2pAudioMode flag as it stands when
                    // the result arrives, not when the request was made.
                    if (activity.p2pAudioMode) {
                        Toast.makeText(activity.getBaseContext(), R.string.string_has_no_p2p_audio_permission, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    Toast.makeText(activity.getBaseContext(), R.string.string_has_no_record_audio_permission, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_ALLOWCAMERAPERMISSION:
                // Camera follows the same pattern as location: a toast for an explainable refusal
                // and a settings dialog otherwise.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onCameraPermissionGranted();
                } else {
                    if (PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
                        Toast.makeText(activity.getBaseContext(), R.string.string_has_no_camera_permission, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    AlertDialog.Builder builder;
                    (builder = new AlertDialog.Builder(activity)).setTitle("拍照（摄像头）权限被禁止,请前往设置界面打开权限");
                    builder.setNegativeButton("取消", new ChatActivity.CameraCancelListener(activity));
                    builder.setPositiveButton("去设置", new ChatActivity.CameraSettingsListener(activity));
                    builder.create().show();
                }
            // Codes not owned by this helper fall to here and are ignored.
            default:
                break;
        }

    }

}
