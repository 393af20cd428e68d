/*
 * Requests the single camera permission under code 5 and, on a denial, picks between a settings
 * dialog and a toast. The activity must route its permission results to
 * handleCameraPermissionResult, which calls openCamera on a grant.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import permissions.dispatcher.PermissionUtils;

/**
 * Camera permission gate for OrgInfoActivity: openCamera runs only once the camera permission
 * is held.
 */
final class CameraPermissions {
    
    private static final int REQUEST_ALLOWCAMERAPERMISSION = 5;
	private static final String[] CAMERA_PERMISSIONS = {"android.permission.CAMERA"};
    private CameraPermissions(){}
    
    static void requestCameraPermission(final OrgInfoActivity activity) {
    	if (PermissionUtils.hasSelfPermissions((Context) activity, CAMERA_PERMISSIONS)) {
        	activity.openCamera();
        } else {
            // The literal 5 matches REQUEST_ALLOWCAMERAPERMISSION, the code the result handler
            // switches on, so both must change together or a grant would go unanswered.
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 5);
        }
    }
    
    
    static void handleCameraPermissionResult(final OrgInfoActivity activity,int requestCode, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_ALLOWCAMERAPERMISSION:
            if (PermissionUtils.verifyPermissions(grantResults)) {
            	activity.openCamera();
            } else {
                // A false answer after a denial means the system will no longer show the request,
                // so the dialog sends the user to the settings screen. While a rationale is still
                // due, a short toast is enough.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                	builder.setTitle("拍照（摄像头）权限被禁止,请前往设置界面打开权限");
                	builder.setNegativeButton("取消", new OrgInfoActivity.CameraCancelListener());
                	builder.setPositiveButton("去设置", new OrgInfoActivity.CameraSettingsListener(activity));
                	builder.create().show();
                } else {
                	Toast.makeText(activity.getBaseContext(), R.string.string_has_no_camera_permission, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        default:
            break;
        }
        
    }
    
}
