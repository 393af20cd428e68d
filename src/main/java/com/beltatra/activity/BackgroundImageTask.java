/*
 * Writes a bitmap to a file in the background, then uploads it on the main thread; a path or null
 * is what carries the outcome from one step to the other. onPostExecute hashes the written file
 * and hands the hash and path to the user info cache, whose callback either reloads the activity's
 * background or shows the same failure toast as a failed write.
 */
package com.beltatra.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.session.ApiHelper;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the signed-in user's new background picture to a JPEG off the main thread, then uploads
 * it under its MD5 and registers it as the background (UserInfoCache.uploadBgImage). On success
 * the profile redraws its background; a failure shows a toast.
 */
final class BackgroundImageTask extends AsyncTask<Void, Void, String> {

    private final UserInfoActivity activity;
    private final Bitmap bitmap;

    BackgroundImageTask(UserInfoActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    protected String doInBackground(Void... params) {
        File file = AppStorage.getInstance().createImageFile();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Quality 95 of 100. The stream is closed in the finally block, so a failing
                // compress still releases the file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from opening, writing or closing the file becomes a null path, which
            // onPostExecute treats as failure.
            return null;
        }
        return file.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String path) {
        // Null only comes from a failed write in doInBackground.
        if (path == null) {
            Toast.makeText(activity, activity.getString(R.string.upload_bg_image_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        // The MD5 of the written JPEG is computed here on the main thread and passed with the
        // path; success reloads the background from the activity.
        IMClientApplication.getUserInfoCache().uploadBgImage(HashUtils.md5File(path), path, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int statusCode, JSONObject result) {
                if (success) {
                    activity.loadBackground();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.upload_bg_image_fail), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }
}
