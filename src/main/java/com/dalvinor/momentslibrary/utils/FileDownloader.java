/*
 * Downloads files over HTTP into per-type folders and merges concurrent requests for the same
 * file. download first checks whether the target already exists. If not, it registers a
 * DownloadTask in tasks under tempPath + name, or adds the caller to the task already there. A
 * task fetches the URL of its first callback, writes the body to a ".temp_downloading" file and
 * renames it onto the final path. It then posts the outcome to the shared Handler, which removes
 * the task from tasks and notifies its callbacks. On failure a follow-up task with a higher retry
 * count may be scheduled after a delay.
 */
package com.dalvinor.momentslibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.store.ApiHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpProtocolParams;

public final class FileDownloader {
    private static FileDownloader instance = new FileDownloader();
    /**
     * A no-argument Handler binds to the Looper of the thread that loads this class, so postFinish
     * runs callbacks on that thread.
     */
    public static Handler handler = new Handler();
    /**
     * Tasks in progress, keyed by tempPath + name. A task enters when download starts it or when a
     * retry replaces it, and leaves in postFinish.
     */
    public HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
    public Context context;

    public interface DownloadCallback {
        public String getUrl();
        public void onSuccess();
        public boolean onFailure();
    }

    /**
     * APP has no case in the path switch or in isCached. An APP download therefore keeps the raw
     * name or path as its target, and isCached reports false for it.
     */
    public enum CacheFileType {
        IMAGE, VOICE, FILE, APP, VIDEO
    }

    /**
     * A single download shared by every caller asking for the same key; callbacks holds them in
     * arrival order.
     */
    public final class DownloadTask {
        public String key;
        public String path;
        public String name;
        public CacheFileType type;
        public List<DownloadCallback> callbacks = new ArrayList<DownloadCallback>();
        /**
         * Zero for a first attempt; each follow-up task built on failure gets this value plus one.
         */
        int retryCount = 0;
        /**
         * Chooses the retry delay: 422 waits 10000 ms, any other value 2000 ms.
         */
        int statusCode;
        AsyncHttpClient client;
        /**
         * Checked before success is reported and when deciding whether the temp file is deleted or
         * kept.
         */
        AtomicBoolean cancelled;
        File tempFile;
        private String currentUrl;

        /**
         * Each task owns its own client with user agent "android" and a 15000 ms timeout. Outside
         * the SDK's first run it also installs ApiHelper's SSL socket factory when one is
         * returned. It also turns off the Expect: 100-continue handshake on the underlying
         * HttpClient.
         */
        public DownloadTask() {
            this.client = new AsyncHttpClient();
            this.client.setUserAgent("android");
            this.client.setTimeout(15000);
            if (!MomentsSdk.getInstance().firstRun) {
                SSLSocketFactory sf = ApiHelper.createSSLSocketFactory();
                if (sf != null) {
                    this.client.setSSLSocketFactory(sf);
                }

                HttpProtocolParams.setUseExpectContinue(this.client.getHttpClient().getParams(), false);
            }

            this.cancelled = new AtomicBoolean(false);
        }

        /**
         * Builds a client with the same settings the constructor applies.
         */
        private static AsyncHttpClient createClient() {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent("android");
            client.setTimeout(15000);
            if (!MomentsSdk.getInstance().firstRun) {
                SSLSocketFactory sf = ApiHelper.createSSLSocketFactory();
                if (sf != null) {
                    client.setSSLSocketFactory(sf);
                }

                HttpProtocolParams.setUseExpectContinue(client.getHttpClient().getParams(), false);
            }
            return client;
        }

        private boolean isCancelled() {
            return cancelled.get();
        }

        /**
         * With no callbacks, or a null URL from the first one, the task reports failure without
         * sending a request.
         */
        public final void start() {
            if (callbacks.size() > 0) {
                currentUrl = callbacks.get(0).getUrl();
            } else {
                currentUrl = null;
            }
            if (currentUrl == null) {
                postFinish(false);
                return;
            }

            Logger2.rotate();
            final String url = currentUrl.replace("//", "/").replace(":/", "://");
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    // Only 200 counts as success; any other status reaching this handler, such as
                    // 204, takes the failure path.
                    if (statusCode != 200) {
                        new StringBuilder("Error ").append(statusCode).append(" while retrieving bitmap from ").append(url);

                        // The failure Intent carries the HTTP status under the extra FAIL_CODE.
                        Intent intent = new Intent("com.dalvinor.momentslibrary.utils.DOWNLOAD_FILE_FAIL");
                        Bundle bundle = new Bundle();
                        bundle.putInt("FAIL_CODE", statusCode);
                        intent.putExtras(bundle);
                        postFinish(false);
                        return;
                    }
                    String path;
                    // A non-empty name takes precedence over path as the base of the target file.
                    if (name != null && name.length() != 0) {
                        path = name;
                    } else {
                        path = DownloadTask.this.path;
                    }

                    boolean written = false;
                    try {
                        // FileManager maps the base into the folder for this type; APP matches no
                        // case and keeps the base unchanged.
                        switch (type) {
                            case IMAGE:
                                path = FileManager.getInstance().getImagePath(path, false);
                                break;
                            case VOICE:
                                path = FileManager.getInstance().getVoicePath(path);
                                break;
                            case VIDEO:
                                path = FileManager.getInstance().getVideoPath(path);
                                break;
                            case FILE:
                                path = FileManager.getInstance().getReceivePath(path);
                                break;
                        }
                        // The body goes to a sibling temp file first, so the final path only
                        // appears after the whole body has been written.
                        tempFile = new File(path + ".temp_downloading");

                        FileOutputStream outputStream = null;
                        BufferedOutputStream bufferedOutputStream = null;
                        // Write errors are printed, not rethrown; a failed write is reported as
                        // a failure.
                        try {
                            outputStream = new FileOutputStream(tempFile);
                            bufferedOutputStream = new BufferedOutputStream(outputStream);
                            bufferedOutputStream.write(body);
                            bufferedOutputStream.flush();
                            written = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (bufferedOutputStream != null) {
                                try {
                                    bufferedOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // postFinish only queues the outcome on handler; success also requires
                        // that the task was not cancelled by this point.
                        postFinish(written && !cancelled.get());
                    } finally {
                        // If cancelled or not written, the temp file is deleted; otherwise it is
                        // moved onto the resolved final path.
                        if (cancelled.get() || !written) {
                            if (tempFile != null) {
                                tempFile.delete();
                            }
                        } else {
                            tempFile.renameTo(new File(path));
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Transport errors and error statuses arrive here and are reported the same
                    // way as a non-200 reply.
                    new StringBuilder("Error ").append(statusCode).append(" while retrieving bitmap from ").append(url);

                    Intent intent = new Intent("com.dalvinor.momentslibrary.utils.DOWNLOAD_FILE_FAIL");
                    Bundle bundle = new Bundle();
                    bundle.putInt("FAIL_CODE", statusCode);
                    intent.putExtras(bundle);
                    postFinish(false);
                }
            });
        }

        /**
         * Repeats start's request and file handling for the URL already stored in currentUrl,
         * without reading callbacks again.
         */
        private void restart() {
            if (currentUrl == null) {
                postFinish(false);
                return;
            }

            Logger2.rotate();
            final String url = currentUrl.replace("//", "/").replace(":/", "://");
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    if (statusCode != 200) {
                        new StringBuilder("Error ").append(statusCode).append(" while retrieving bitmap from ").append(url);

                        Intent intent = new Intent("com.dalvinor.momentslibrary.utils.DOWNLOAD_FILE_FAIL");
                        Bundle bundle = new Bundle();
                        bundle.putInt("FAIL_CODE", statusCode);
                        intent.putExtras(bundle);
                        postFinish(false);
                        return;
                    }
                    String path;
                    if (name != null && name.length() != 0) {
                        path = name;
                    } else {
                        path = DownloadTask.this.path;
                    }

                    boolean written = false;
                    try {
                        switch (type) {
                            case IMAGE:
                                path = FileManager.getInstance().getImagePath(path, false);
                                break;
                            case VOICE:
                                path = FileManager.getInstance().getVoicePath(path);
                                break;
                            case VIDEO:
                                path = FileManager.getInstance().getVideoPath(path);
                                break;
                            case FILE:
                                path = FileManager.getInstance().getReceivePath(path);
                                break;
                        }
                        tempFile = new File(path + ".temp_downloading");

                        FileOutputStream outputStream = null;
                        BufferedOutputStream bufferedOutputStream = null;
                        try {
                            outputStream = new FileOutputStream(tempFile);
                            bufferedOutputStream = new BufferedOutputStream(outputStream);
                            bufferedOutputStream.write(body);
                            bufferedOutputStream.flush();
                            written = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (bufferedOutputStream != null) {
                                try {
                                    bufferedOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        postFinish(written && !cancelled.get());
                    } finally {
                        if (cancelled.get() || !written) {
                            if (tempFile != null) {
                                tempFile.delete();
                            }
                        } else {
                            tempFile.renameTo(new File(path));
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    new StringBuilder("Error ").append(statusCode).append(" while retrieving bitmap from ").append(url);

                    Intent intent = new Intent("com.dalvinor.momentslibrary.utils.DOWNLOAD_FILE_FAIL");
                    Bundle bundle = new Bundle();
                    bundle.putInt("FAIL_CODE", statusCode);
                    intent.putExtras(bundle);
                    postFinish(false);
                }
            });
        }

        /**
         * Runs on handler's thread. The task leaves tasks before any callback runs, so a download
         * call made inside a callback starts a fresh task instead of joining this finished one.
         */
        final void postFinish(final Boolean success) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tasks.remove(DownloadTask.this.key);
                    // On success the callbacks stay in the list and are called from the last added
                    // to the first.
                    if (success) {
                        for (int i = callbacks.size() - 1; i >= 0; i--) {
                            callbacks.get(i).onSuccess();
                        }
                    } else {
                        // On failure each callback is called from last to first and removed as it
                        // goes.
                        for (int i = callbacks.size() - 1; i >= 0; i--) {
                            callbacks.get(i).onFailure();
                            callbacks.remove(i);
                        }
                        // A follow-up task reuses this task's key, target fields and callback
                        // list, and takes its place in tasks. It starts after the delay chosen
                        // from statusCode; with retryCount 2, the next task gets 3.
                        if (callbacks.size() > 0) {
                            final DownloadTask next = new DownloadTask();
                            next.key = DownloadTask.this.key;
                            next.path = DownloadTask.this.path;
                            next.name = DownloadTask.this.name;
                            next.type = DownloadTask.this.type;
                            next.retryCount = DownloadTask.this.retryCount + 1;
                            next.callbacks = DownloadTask.this.callbacks;
                            tasks.put(DownloadTask.this.key, next);
                            // a 422 status waits longer before the retry
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    next.start();
                                }
                            }, DownloadTask.this.statusCode == 422 ? 10000L : 2000L);
                        }
                    }
                }
            });
        }

        /**
         * Performs the same steps as postFinish, but runs at once on the calling thread instead of
         * through handler.
         */
        private void finish(boolean success) {
            tasks.remove(key);
            if (success) {
                for (int i = callbacks.size() - 1; i >= 0; i--) {
                    callbacks.get(i).onSuccess();
                }
                return;
            }
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                callbacks.get(i).onFailure();
                callbacks.remove(i);
            }
            if (callbacks.size() > 0) {
                final DownloadTask next = new DownloadTask();
                next.key = key;
                next.path = path;
                next.name = name;
                next.type = type;
                next.retryCount = retryCount + 1;
                next.callbacks = callbacks;
                tasks.put(key, next);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        next.start();
                    }
                }, statusCode == 422 ? 10000L : 2000L);
            }
        }
    }

    private FileDownloader() {
    }

    public static FileDownloader getInstance() {
        return instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Checks the same locations that download resolves the name to; APP always gives false.
     */
    public static boolean isCached(String name, CacheFileType type) {
        switch (type) {
            case IMAGE:
                return FileManager.getInstance().hasImageFile(name);
            case VOICE:
                return new File(FileManager.getInstance().getVoicePath(name)).exists();
            case VIDEO:
                return new File(FileManager.getInstance().getVideoPath(name)).exists();
            case FILE:
                return new File(FileManager.getInstance().getReceivePath(name)).exists();
        }
        return false;
    }

    /**
     * If the file is already present, callback.onSuccess runs immediately on the calling thread
     * and no task is created.
     */
    private void download(final String tempPath, final String name, final CacheFileType type, final DownloadCallback callback) {
        boolean exists = false;
        switch (type) {
            case IMAGE:
                exists = FileManager.getInstance().hasImageFile(name);
                break;
            case VOICE:
                exists = new File(FileManager.getInstance().getVoicePath(name)).exists();
                break;
            case VIDEO:
                exists = new File(FileManager.getInstance().getVideoPath(name)).exists();
                break;
            case FILE:
                exists = new File(FileManager.getInstance().getReceivePath(name)).exists();
                break;
        }
        if (exists) {
            callback.onSuccess();
        } else {
            // Example: tempPath "/cache/" and name "a.jpg" give the key "/cache/a.jpg". A second
            // request with the same pair only adds its callback to the running task.
            String key = tempPath + name;
            if (tasks.containsKey(key)) {
                tasks.get(key).callbacks.add(callback);
            } else {
                DownloadTask task = new DownloadTask();
                task.key = key;
                task.path = tempPath;
                task.name = name;
                task.type = type;
                task.callbacks.add(callback);
                tasks.put(key, task);
                task.start();
            }
        }
    }
}
