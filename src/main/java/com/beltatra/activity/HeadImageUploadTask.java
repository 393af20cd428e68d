/*
 * Saves a picked head image as a JPEG off the main thread, names it after its content hash, and
 * then starts the upload. doInBackground writes the bitmap to a temporary file, hashes it, and
 * renames it. It leaves its results in the fileHash and imagePath fields rather than in its return
 * value. onPostExecute then reads those fields on the main thread. Either it reports failure and
 * closes the activity, or it hands both values to the login session's upload with an
 * UploadResultCallback that finishes the flow.
 */
package com.beltatra.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.util.DigestUtil;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class HeadImageUploadTask  extends AsyncTask {

    final TransparentActivity activity;
    final Bitmap bitmap;
    final LoadingDialog loadingDialog;

    HeadImageUploadTask(TransparentActivity activity, Bitmap bitmap, LoadingDialog loadingDialog) {

        this.activity = activity;
        this.bitmap  = bitmap;
        this.loadingDialog = loadingDialog;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        return saveBitmapToFile();
    }

    /**
     * Always returns null, because the outcome travels through fileHash and imagePath instead. If
     * the temporary file cannot be opened, both fields stay null and onPostExecute treats that as
     * a failed read.
     */
    private Integer saveBitmapToFile() {

        File tempFile = AppStorage.getInstance().createImageFile();
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(tempFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // Quality 95 on a 0–100 scale, written before the stream is flushed and closed so the hash
        // below covers the complete file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The hash is taken from the bytes just written, so the same bitmap encoded the same way
        // always maps to the same target file name.
        fileHash = HashUtils.md5File(tempFile.getPath());
        byte[] fileHashBytes = HashUtils.decodeHex(fileHash);
        String newTempFileName = DigestUtil.encode(fileHashBytes);
        String targetFileName = HashUtils.toFileName(newTempFileName) + ".jpg";

        File targetFile = AppStorage.getInstance().getImageFile(targetFileName);
        tempFile.renameTo(targetFile);
        imagePath = targetFile.getAbsolutePath();

        return null;
    }

    /**
     * These are written in doInBackground and read in onPostExecute, which AsyncTask runs after
     * the background step has returned.
     */
    private String fileHash;
    private String imagePath;

    private void uploadHeadImage() {

        if (fileHash == null || imagePath == null) {
            Toast.makeText(activity, activity.getString(R.string.get_headimage_file_fail), Toast.LENGTH_SHORT).show();
            loadingDialog.dismiss();
            activity.finish();
            return;
        }

        activity.getApplication();
        IMClientApplication.getLoginInformation().uploadHeadImage(fileHash, imagePath, new UploadResultCallback(this));
    }

    @Override
    protected void onPostExecute(Object o) {

        // A null here means the temporary file could not be opened, so the user is told and the
        // dialog and activity are closed without uploading.
        if (fileHash == null || imagePath == null) {
            Toast.makeText(activity, activity.getString(R.string.get_headimage_file_fail), Toast.LENGTH_SHORT).show();
            loadingDialog.dismiss();
            activity.finish();
            return;
        }

        activity.getApplication();
        // The callback dismisses the loading dialog and finishes the activity once the server
        // answers.
        IMClientApplication.getLoginInformation().uploadHeadImage(fileHash, imagePath, new UploadResultCallback(this));
    }
}
