/*
 * Downloads media files into AppStorage paths and merges concurrent requests for the same key into
 * one task, whose callbacks all hear the single outcome. download and downloadWithBase check for a
 * finished file, then either join the task already in tasks or create one and start it.
 * DownloadResponseHandler writes the file and calls notifyResult, which hands handleResult to the
 * main handler. On failure handleResult may put a new task with a higher retryCount under the same
 * key and start it after a delay through RetryRunnable. The plain HashMap tasks is shared by the
 * entry methods and handleResult.
 */
package com.beltatra.utils;

import android.content.Context;
import android.os.Handler;

import com.beltatra.model.AppConfig;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.Authorizer;
import com.beltatra.util.LenientSSLSocketFactory;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.params.HttpProtocolParams;

public final class FileDownloader {
    /**
     * isDownloaded and getFile have no case for APP; they return false and null for it.
     */
    public static enum FileType {
        IMAGE,
        VOICE,
        FILE, APP,
        VIDEO
    }

    /**
     * Only the first callback's getUrl decides the request URL. A callback whose shouldRetry
     * returns true is dropped from the task's callback list after a failure.
     */
    public static interface DownloadCallback {
        String getUrl ();
        void onDone ();
        boolean shouldRetry (int retryCount);

        void onProgress (long downloaded, long all);
    }

    private static final String LOG_TAG = "FileDownloader";
    public static final String DOWNLOAD_FILE_FAIL = "com.beltatra.utils.DOWNLOAD_FILE_FAIL";
    public static final String DOWNLOAD_FILE_FAIL_CODE = "FAIL_CODE";

    /**
     * Bound to the looper of the thread that first loads this class; results and retries run
     * there.
     */
    private static Handler mainHandler = new Handler ();
    public static final String TEMP_EXT = ".temp_downloading";

    // Singleton
    private static FileDownloader instance = new FileDownloader ();
    public static FileDownloader getInstance() {
        return instance;
    }

    private FileDownloader() {
    }

    public Context context;
    private void setContext (Context context) {
        this.context = context;
    }

    public class DownloadTask {
        private String url;
        String base;
        String subPath;
        FileType type;
        public AsyncHttpClient client;
        File tempFile;

        int retryCount = 0;

        int statusCode;

        String key;

        public AtomicBoolean cancelled;

        /**
         * Each task gets its own client with a 15-second timeout. When AppConfig reports the
         * certificate as not valid, the socket factory from ApiHelper is installed if one is
         * returned, and Expect: 100-continue is turned off.
         */
        private DownloadTask () {
            client = new AsyncHttpClient ();
            client.setUserAgent("android");
            client.setTimeout(15000);
            if (!AppConfig.isValidSecureCertificate (context)) {
                LenientSSLSocketFactory sslfacy = ApiHelper.createSslFactory ();
                if (sslfacy != null)
                    client.setSSLSocketFactory (sslfacy);
                HttpProtocolParams.setUseExpectContinue(client.getHttpClient().getParams(), false);
            }

            cancelled = new AtomicBoolean (false);

        }

        private AsyncHttpClient createClient () {
            AsyncHttpClient client = new AsyncHttpClient ();
            client.setUserAgent("android");
            client.setTimeout(15000);
            if (!AppConfig.isValidSecureCertificate (context)) {
                LenientSSLSocketFactory sslfacy = ApiHelper.createSslFactory ();
                if (sslfacy != null)
                    client.setSSLSocketFactory (sslfacy);
                HttpProtocolParams.setUseExpectContinue(client.getHttpClient().getParams(), false);
            }

            return client;
        }

        /**
         * Passing true lets requests that are already running be interrupted.
         */
        private void cancelRequests () {
            client.cancelAllRequests (true);
        }

        private boolean isCancelled () {
            return cancelled.get ();
        }

        private void cancel () {
            cancelled.set (true);
        }

        /**
         * A retry task takes over this same list object, so callbacks added later still reach
         * whichever task is live.
         */
        List<DownloadCallback> callbacks = new ArrayList<DownloadCallback> ();

        /**
         * With no callbacks, or a first callback that returns a null URL, the task fails at once.
         * That failure goes through the same handleResult path as a network error.
         */
        public void start () {
            url = null;
            if (callbacks.size () > 0)
                url = callbacks.get(0).getUrl ();

            if (url == null) {
                notifyResult(false);
                return;
            }

            Authorizer.getInstance ().applyAddressMapping (url);
            DebugLog.d();

            // collapse duplicate slashes but keep the scheme separator
            String requestUrl = url.replace ("//", "/").replace (":/", "://");

            client.get(requestUrl, new DownloadResponseHandler (this, requestUrl));
        }

        /**
         * Unlike start, this reuses the url stored by an earlier start instead of reading it again
         * from the callbacks.
         */
        private void restart () {
            if (url == null) {
                notifyResult(false);
                return;
            }

            Authorizer.getInstance ().applyAddressMapping (url);
            DebugLog.d();

            String requestUrl = url.replace ("//", "/").replace (":/", "://");
            client.get(requestUrl, new DownloadResponseHandler (this, requestUrl));
        }

        /**
         * Runs handleResult on mainHandler's thread, so callbacks and changes to tasks made here
         * happen on one thread. The boxed value is unboxed there.
         */
        final void notifyResult (final Boolean success) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleResult (success);
                }
            });
        }

        private void handleResult (boolean success) {
            // The key is removed first, so a download call arriving after this point starts a
            // fresh task unless a retry below puts the key back.
            DownloadTask.this.getOuter().tasks.remove (key);
            if (success) {
                for (int i = callbacks.size () - 1; i >= 0; -- i)
                    callbacks.get (i).onDone ();
            } else {
                // The loop runs backwards so that remove(i) does not shift the indexes still to be
                // visited.
                for (int i = callbacks.size () - 1; i >= 0; -- i)
                    if (callbacks.get (i).shouldRetry (retryCount))
                        callbacks.remove (i);

                // The retry task copies the key, names and type, adds one to retryCount and shares
                // the same callback list. It goes into tasks at once, so requests for the same key
                // made during the delay join it.
                if (callbacks.size () > 0) {
                    DownloadTask task = new DownloadTask ();
                    task.key = key;
                    task.base = base;
                    task.subPath = subPath;
                    task.type = type;
                    task.retryCount = retryCount + 1;
                    task.callbacks = callbacks;

                    DownloadTask.this.getOuter ().tasks.put(key, task);

                    // The retry waits 10 seconds when statusCode is 422 and 2 seconds otherwise.
                    // The new Handler is bound to the current thread, which is mainHandler's
                    // thread.
                    new Handler().postDelayed(new RetryRunnable(DownloadTask.this, task), statusCode == 422 ? 10000 : 2000);
                }
            }
        }

        private FileDownloader getOuter() {
            return FileDownloader.this;
        } // end getOuter
    }

    public HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask> ();

    /**
     * Checks only the final path, so a file still carrying the temp suffix counts as not
     * downloaded.
     */
    public static boolean isDownloaded (String id, FileType type) {
        AppStorage storage = AppStorage.getInstance();
        switch (type) {
            case IMAGE: return storage.imageExists (id);
            case VOICE: return storage.voiceFileExists (id);
            case VIDEO: return new File (storage.getVideoPath (id)).exists ();
            case FILE: return new File (storage.getReceivePath (id)).exists ();
            default: return false;
        }
    }

    public static File getFile (String id, FileType type) {
        AppStorage storage = AppStorage.getInstance();
        switch (type) {
            case IMAGE: return storage.getImageFile (id);
            case VOICE: return storage.getVoiceFile (id);
            case VIDEO: return storage.getVideoFile (id);
            case FILE: return storage.getReceiveFile (id);
            default: return null;
        }
    }

    /**
     * An existing file triggers onDone synchronously, before this method returns. A task already
     * running under this id just gains the callback. A new task uses id as the key, as the base
     * and, because subPath is empty, as the stored file name. callback must not be null on this
     * path.
     */
    public void download (String id, FileType type, DownloadCallback callback) {
        if (isDownloaded (id, type)) {
            callback.onDone ();
            return;
        }

        if (tasks.containsKey (id)) {
            tasks.get (id).callbacks.add (callback);
        } else {
            DownloadTask task = new DownloadTask ();
            task.key = id;
            task.base = id;
            task.subPath = "";
            task.type = type;
            task.callbacks.add (callback);

            tasks.put(id, task);

            task.start ();
        }
    }

    public void downloadWithBase (String base, String subPath, FileType type, DownloadCallback callback) {
        if (isDownloaded (subPath, type)) {
            if (callback != null)
                callback.onDone ();
            return;
        }

        String key = base + subPath;

        if (tasks.containsKey (key)) {
            DownloadTask task = tasks.get (key);
            if (callback != null)
                task.callbacks.add(callback);
        } else {
            DownloadTask task = new DownloadTask();
            task.key = key;
            task.base = base;
            task.subPath = subPath;
            task.type = type;

            if (callback != null) {
                task.callbacks.add(callback);
            }

            tasks.put(key, task);

            task.start ();
        }
    }

    /**
     * Removing the task from tasks lets the same key start over. The cancelled flag makes a late
     * onSuccess delete its temp file and report a failure.
     */
    private void cancel (String base, String subPath) {
        String key = base + subPath;
        if (tasks.containsKey (key)) {
            DownloadTask task = tasks.get(key);
            tasks.remove (key);
            task.cancelRequests ();
            task.cancel ();
        }
    }

    private boolean isPending (String base, String subPath) {
        String key = base + subPath;
        return tasks.containsKey (key);
    }

}
