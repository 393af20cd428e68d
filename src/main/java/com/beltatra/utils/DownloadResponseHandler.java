/*
 * Handles the response to one FileDownloader task's GET request. A 200 response body is written to
 * a temp file next to the final path for the task's type. That temp file is renamed into place
 * only if the write succeeded and the task was not cancelled. Every outcome is reported through
 * task.notifyResult, and a false result sends the task into its retry logic.
 */
package com.beltatra.utils;

import android.content.Intent;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

final class DownloadResponseHandler extends AsyncHttpResponseHandler {
    final FileDownloader.DownloadTask task;
    final String url;
    DownloadResponseHandler(FileDownloader.DownloadTask task, String url) {
        super ();
        this.task = task;
        this.url = url;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        if (statusCode == 200) {
            String file = null;
            if (task.subPath != null && task.subPath.length () != 0)
                file = task.subPath;
            else
                file = task.base;
            boolean written = false;
            try {
                switch (task.type)
                {
                    case IMAGE:
                        file = AppStorage.getInstance ().getImagePath (file, false);
                        break;
                    case VOICE:
                        file = AppStorage.getInstance ().getVoicePath (file);
                        break;
                    case VIDEO:
                        file = AppStorage.getInstance ().getVideoPath (file);
                        break;
                    case FILE:
                        file = AppStorage.getInstance ().getReceivePath (file);
                        break;
                }

                // The temp suffix keeps isDownloaded false while the bytes are still being
                // written.
                task.tempFile = new File(file + FileDownloader.TEMP_EXT);
                BufferedOutputStream bos = null;
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(task.tempFile);
                    bos = new BufferedOutputStream(os);
                    bos.write(response);
                    bos.flush();
                    written = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The result is posted to the main handler rather than delivered directly. If
                // onSuccess itself runs on that thread, the rename in the finally block below is
                // finished before any onDone runs.
                task.notifyResult (written && !task.cancelled.get ());
            } finally {
                // A cancelled task or a failed write throws the temp file away; otherwise renaming
                // it to the final path is what makes the file count as downloaded.
                if (task.cancelled.get () || !written) {
                    if (task.tempFile != null)
                        task.tempFile.delete();
                } else {
                    task.tempFile.renameTo(new File(file));
                }
            }
        } else {
            // A success callback with a status other than 200 is handled as a failure. The status
            // is put in the extras under FAIL_CODE.
            Intent broadcastIntent = new Intent(FileDownloader.DOWNLOAD_FILE_FAIL);
            Bundle bundle = new Bundle();
            bundle.putInt(FileDownloader.DOWNLOAD_FILE_FAIL_CODE, statusCode);
            broadcastIntent.putExtras(bundle);
            task.notifyResult(false);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers,
                          byte[] errorResponse, Throwable e) {
        // Network errors and error statuses take the same path as a non-200 success: the status
        // goes into the extras and the task is reported as failed.
        Intent broadcastIntent = new Intent(FileDownloader.DOWNLOAD_FILE_FAIL);
        Bundle bundle = new Bundle();
        bundle.putInt(FileDownloader.DOWNLOAD_FILE_FAIL_CODE, statusCode);
        broadcastIntent.putExtras(bundle);
        task.notifyResult (false);
    }
}
