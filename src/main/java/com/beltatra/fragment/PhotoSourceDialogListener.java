/*
 * Handles the choice in the add-photo dialog. Index 0 starts PhotoPickerActivity from the activity
 * with request code 1003, adding "maxCount" when the options supply it. Index 1 asks for camera
 * permission. Any other index only dismisses the dialog.
 */
package com.beltatra.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.imagePicker.PhotoPickerActivity;

final class PhotoSourceDialogListener implements DialogInterface.OnClickListener {
    final WebViewBaseFragment.JsBridge bridge;
    final JSONObject options;

    PhotoSourceDialogListener(WebViewBaseFragment.JsBridge jsBridge, JSONObject options) {
        super();
        this.bridge = jsBridge;
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before either branch runs, so it closes even when nothing else
        // happens.
        dialog.dismiss();
        if (which == 0) {
            Intent intent = new Intent(bridge.fragment.getActivity().getBaseContext(), PhotoPickerActivity.class);
            if (options != null && options.containsKey("maxCount")) {
                try {
                    intent.putExtra("maxCount", options.getIntValue("maxCount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            bridge.fragment.getActivity().startActivityForResult(intent, 1003);
        } else if (which == 1) {
            MediaPermissionHelper.requestCameraPermission(bridge.fragment);
        }
    }
}
