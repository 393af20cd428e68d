/*
 * Gates two UserInfoActivity actions behind their permissions: takePhoto behind the camera and
 * callPhone behind call-phone. Each request method runs its action at once when the permission is
 * held, or asks the system under its own request code. The activity must pass the outcome to
 * handlePermissionResult, which matches the code and either runs the action after a grant or
 * explains the denial.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import permissions.dispatcher.PermissionUtils;

final class UserInfoPermissions {
    /**
     * Request codes 6 and 7 must differ so that handlePermissionResult can tell camera results
     * from call-phone results.
     */
    private static final int REQUEST_ALLOWCAMERAPERMISSION = 6;
	private static final String[] CAMERA_PERMISSIONS = {"android.permission.CAMERA"};
    private static final int REQUEST_ALLOWCALLPHONE = 7;
	private static final String[] CALL_PHONE_PERMISSIONS = {"android.permission.CALL_PHONE"};
    private UserInfoPermissions(){}
    
    static void requestCameraPermission(final UserInfoActivity activity) {
    	if (PermissionUtils.hasSelfPermissions((Context) activity, CAMERA_PERMISSIONS)) {
        	activity.takePhoto();
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, REQUEST_ALLOWCAMERAPERMISSION);
        }
    }
    
    static void requestCallPhonePermission(final UserInfoActivity activity) {
    	if (PermissionUtils.hasSelfPermissions((Context) activity, CALL_PHONE_PERMISSIONS)) {
    		// Runs callPhone only while CALL_PHONE is held. Otherwise it runs from the
    		// result handler after a grant.
    		activity.callPhone();
        } else {
            ActivityCompat.requestPermissions(activity, CALL_PHONE_PERMISSIONS, REQUEST_ALLOWCALLPHONE);
        }
    }
    
    
    static void handlePermissionResult(final UserInfoActivity activity,int requestCode, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_ALLOWCAMERAPERMISSION:
            if (PermissionUtils.verifyPermissions(grantResults)) {
            	activity.takePhoto();
            } else {
                // When no rationale is due, the denial is now permanent and only the settings
                // screen can restore the camera. Otherwise a toast reports it.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                	builder.setTitle("拍照（摄像头）权限被禁止,请前往设置界面打开权限");
                	builder.setNegativeButton("取消", new UserInfoActivity.PermissionCancelListener());
                	builder.setPositiveButton("去设置", new UserInfoActivity.PermissionSettingsListener(activity));
                	builder.create().show();
                } else {
                	Toast.makeText(activity.getBaseContext(), R.string.string_has_no_camera_permission, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        // Call-phone denials always end in a dialog. It offers the settings route when the system
        // will no longer ask, and a retry button through CallPhoneRetryListener while asking again
        // is still possible.
        case REQUEST_ALLOWCALLPHONE:
            if (PermissionUtils.verifyPermissions(grantResults)) {
            	activity.callPhone();
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, CALL_PHONE_PERMISSIONS)) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                	builder.setTitle("拨打电话权限被禁止,请前往设置界面打开权限");
                	builder.setNegativeButton("取消", new UserInfoActivity.PermissionCancelListener());
                	builder.setPositiveButton("去设置", new UserInfoActivity.PermissionSettingsListener(activity));
                	builder.create().show();
                } else {
                	// This has the same title as the permanent case. Only the positive button
                	// differs, offering a retry instead of settings.
                	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                	builder.setTitle("拨打电话权限被禁止,请前往设置界面打开权限");
                	builder.setNegativeButton("取消", new UserInfoActivity.PermissionCancelListener());
                	builder.setPositiveButton("重试", new UserInfoActivity.CallPhoneRetryListener(activity));
                	builder.create().show();
                }
            }
            break;
        // Unknown request codes do nothing.
        default:
            break;
        }
        
    }
    
}
