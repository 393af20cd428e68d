/*
 * Gates TransparentActivity.takePhoto behind both the camera and record-audio permissions.
 * requestCameraAndAudio calls takePhoto at once when both are already held, and otherwise asks the
 * system under request code 13. The activity has to hand its permission result to
 * handleCameraAndAudioResult, which then runs takePhoto or showNoCameraPermission.
 */
package com.beltatra.activity;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class CameraAudioPermissions {

    private static final int REQUEST_ALLOWCAMERAPERMISSION = 13;
	private static final String[] CAMERA_AUDIO_PERMISSIONS = {"android.permission.CAMERA","android.permission.RECORD_AUDIO" };
    private CameraAudioPermissions(){}
    
    static void requestCameraAndAudio(final TransparentActivity activity) {
    	if (PermissionUtils.hasSelfPermissions((Context) activity, CAMERA_AUDIO_PERMISSIONS)) {
        	activity.takePhoto();
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_AUDIO_PERMISSIONS,REQUEST_ALLOWCAMERAPERMISSION);
        }
    }
    
    
    static void handleCameraAndAudioResult(final TransparentActivity activity,int requestCode, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_ALLOWCAMERAPERMISSION:
            // Both camera and audio must be granted, and an empty result from a cancelled request
            // counts as denied. A denial ends the flow as failed.
            if (PermissionUtils.verifyPermissions(grantResults)) {
            	activity.takePhoto();
            } else {
            	activity.showNoCameraPermission();
            }
            break;
        // Results with any other request code are left alone, so codes used by other requests pass
        // through without effect.
        default:
            break;
        }
        
    }
    
}
