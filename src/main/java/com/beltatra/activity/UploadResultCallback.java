/*
 * Receives the head-image upload result. It shows a success or failure toast, dismisses the
 * loading dialog, records the outcome and finishes the activity.
 */
package com.beltatra.activity;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.session.ApiHelper;

final class UploadResultCallback implements ApiHelper.ResultCallback {

    final HeadImageUploadTask task;

    UploadResultCallback(HeadImageUploadTask task) {
        this.task = task;
    }

    @Override
    public boolean onResult(boolean success, int errorCode, JSONObject jsonObject) {

        if (success) {
            Toast.makeText(task.activity, task.activity.getString(R.string.upload_headimage_file_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(task.activity, task.activity.getString(R.string.upload_headimage_file_fail), Toast.LENGTH_SHORT).show();
        }

        task.loadingDialog.dismiss();

        // Must be set before finish, because finish reads it to choose the success or failure
        // broadcast.
        task.activity.headImageChanged = success;

        task.activity.finish();

        return true;
    }
}
