/*
 * Gets location access for the map screen. The request method calls initLocation when both fine
 * and coarse location are held, and otherwise asks the system with request code 3.
 * handlePermissionResult, given that code, calls initLocation on success. It shows a toast on a
 * refusal the system would ask about again, and otherwise a cancelable dialog with cancel and
 * settings listeners from the activity.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import permissions.dispatcher.PermissionUtils;

final class LocationPermissionHelper {
   
    private static final int REQUEST_ALLOWLOCATIONPERMISSION = 3;
    private static final String[] LOCATION_PERMISSIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private LocationPermissionHelper() {
    }

    static void requestLocationPermission(BaiduMapActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
            activity.initLocation();
        } else {
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_ALLOWLOCATIONPERMISSION);
        }

    }


    /**
     * Opens this app's page in the system settings, where location can be switched on.
     */
    static void openSettingsActivity(BaiduMapActivity activity) {
        // The URI has the form package:<name>, for example package:com.example.app, which the
        // app-details action needs in order to open this app's page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    static void handlePermissionResult(BaiduMapActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ALLOWLOCATIONPERMISSION:
                // All entries in grantResults must be granted, so granting only coarse location
                // does not start location.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.initLocation();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
                    Toast.makeText(activity.getBaseContext(), R.string.string_has_no_map_location_permission, Toast.LENGTH_SHORT).show();
                } else {
                    // Permission permanently denied: offer to open the settings screen
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("定位（位置信息）权限被禁止,请前往设置界面打开定位（位置信息）权限");
                    builder.setNegativeButton("取消", new BaiduMapActivity.LocationCancelListener(activity));
                    builder.setPositiveButton("去设置", new BaiduMapActivity.LocationSettingsListener(activity));
                    builder.create().show();
                }
            // Other request codes, and the end of the handled case, land here and are ignored.
            default:
                return;
        }

    }
}
