package com.dalvinor.momentslibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltatra.utils.AppStorage;
import com.dalvinor.momentslibrary.utils.views.BaseCircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ImageLoader {

    /**
     * Eager singleton; the constructor is private, so getInstance is the only way in.
     */
    private static ImageLoader instance = new ImageLoader();
    /**
     * Tasks that are queued or running. displayImage and applyImage add to it; cancelLoad,
     * cancelOtherLoad and finish remove from it; findTask searches it by view and the key loops
     * search it by key.
     */
    private static ArrayList<LoadTask> pendingTasks = new ArrayList<>();
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * initialises the class; finish is posted here.
     */
    private static Handler mainHandler = new Handler();
    /**
     * Holds bitmaps evicted from memoryCache; getCachedBitmap drops entries whose referent has
     * been collected.
     */
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<>(10);
    /**
     * Public and read without a null check by ImageViewSize.measure and by downloadBitmap's
     * failure broadcast, so it must be assigned before the first display call.
     */
    public Context context;
    private LoadMode loadMode = LoadMode.NO_DOWNLOADED_DRAWABLE;
    /**
     * At most three downloads run at once; further LoadTasks wait in the executor's queue.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * accessOrder true makes every get move the entry to the tail, so the head is the least
     * recently used entry. removeEldestEntry runs after each put: the 21st distinct key pushes
     * size to 21, and the head is then moved to softCache and dropped, keeping at most 20 strong
     * references.
     */
    private final HashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(20, 0.75f, true) {
        @Override
        protected final boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            if (size() > 20) {
                softCache.put(eldest.getKey(), new SoftReference<>(eldest.getValue()));
                return true;
            }
            return false;
        }
    };
    private final Handler handler = new Handler();
    /**
     * Wraps clearCaches as a Runnable so that the emptying can be posted to a Handler.
     */
    private final Runnable clearTask = new Runnable() {
        @Override
        public final void run() {
            ImageLoader.this.clearCaches();
        }
    };

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return ImageLoader.instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Same as the four-argument form, with saveCache false.
     */
    private boolean displayImage(String imageUrl, String url, ImageView imageView) {
        return this.displayImage(imageUrl, url, imageView, false);
    }

    /**
     * Same as the full form, with no callback.
     */
    public final boolean displayImage(String imageUrl, String url, ImageView imageView, boolean saveCache) {
        return this.displayImage(imageUrl, url, imageView, saveCache, null);
    }

    /**
     * Returns true on a cache hit, or when saveCache is set and a file already exists for url; it
     * returns false for other misses even when a download is queued, so the final outcome comes
     * through imgCb. imageUrl is what gets fetched, while url (when non-empty) names the cache
     * entries and files.
     */
    public final boolean displayImage(String imageUrl, String url, ImageView imageView, boolean saveCache, LoadCallback imgCb) {
        boolean success = true;
        // Runs first, so that a late result from an earlier request on this view cannot overwrite
        // the new image. The old task is removed, its callback gets a failure and its view is
        // detached.
        ImageLoader.cancelLoad(imageView);
        String imageKey;
        // Example: url "a1" gives key "a1"; a null or empty url falls back to the imageUrl string
        // itself.
        if (url != null && url.length() > 0) {
            imageKey = url;
        } else {
            imageKey = imageUrl;
        }
        ImageViewSize viewSize = new ImageViewSize(imageView).measure();
        // saveCache is passed as skipFs, so with saveCache set this reads only the memory tiers
        // and returns null on a miss, leaving disk reads to the LoadTask thread. Without it, both
        // the sized and raw files may be decoded on the calling thread.
        Bitmap bitmap = this.getScaledBitmap(imageKey, viewSize, null, saveCache);
        if (bitmap == null) {
            // The file will be read by the task, so the view is cleared to transparent and success
            // stays true.
            if (saveCache && FileManager.getInstance().hasImageFile(url)) {
                if (imageView != null) {
                    imageView.setImageResource(android.R.color.transparent);
                }
            } else {
                success = false;
            }
            if (imageUrl != null) {
                LoadTask task = null;
                // Compares each pending task's key against url, not against imageKey.
                for (LoadTask loadTask : pendingTasks) {
                    if (loadTask.key.equals(url)) {
                        task = loadTask;
                        break;
                    }
                }
                // A task is reused only when it is live but detached (imageRef null, as cancelLoad
                // leaves it). It is rebound to this view and re-measured, and it keeps any
                // callback it already had.
                if (task != null && !task.cancelled && task.imageRef == null) {
                    task.imageRef = new WeakReference<>(imageView);
                    task.viewSize = new ImageViewSize(imageView).measure();
                    if (task.callback == null) {
                        task.callback = imgCb;
                    }
                } else {
                    // False means this view already has a live task for the same key, so no
                    // duplicate is started and the caller is told of failure at once.
                    if (ImageLoader.cancelOtherLoad(url, imageView)) {
                        switch (loadMode) {
                            // The task is added to pendingTasks before execute, so it can be found
                            // by view or key while it is still queued.
                            case NO_DOWNLOADED_DRAWABLE: {
                                LoadTask loadTask = new LoadTask(imageView, imageUrl, url, saveCache);
                                loadTask.callback = imgCb;
                                pendingTasks.add(loadTask);
                                executor.execute(loadTask);
                            }
                            break;
                            // Shows an opaque black placeholder drawable holding the task; in this
                            // mode imgCb is not attached to the task.
                            case CORRECT: {
                                LoadTask loadTask = new LoadTask(imageView, imageUrl, url, saveCache);
                                imageView.setImageDrawable(new LoadingDrawable(loadTask));
                                pendingTasks.add(loadTask);
                                executor.execute(loadTask);
                            }
                            break;
                            // Downloads and decodes on the calling thread, saves the result to
                            // disk only (memory flag false) under imageUrl, and sets it even when
                            // it is null; imgCb is not called.
                            case NO_ASYNC_TASK: {
                                Bitmap downloadImg = this.downloadBitmap(imageUrl, url);
                                this.cacheBitmap(imageUrl, downloadImg, false, true, false, false);
                                imageView.setImageBitmap(downloadImg);
                            }
                            break;
                        }
                    } else {
                        if (imgCb != null) {
                            imgCb.onResult(false, null);
                        }
                    }
                }
            } else {
                // Nothing to fetch and nothing cached, so the view is cleared.
                imageView.setImageResource(android.R.color.transparent);
            }
            return success;
        } else {
            // A hit still cancels any task on this view for a different key, then sets the bitmap
            // and reports success synchronously.
            ImageLoader.cancelOtherLoad(url, imageView);
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            if (imgCb != null) {
                imgCb.onResult(true, bitmap);
            }
            return success;
        }
    }

    /**
     * Performs the same miss handling as displayImage without a cache lookup first. A new task is
     * started unless a live, detached pending task for key exists, in which case that task is
     * rebound to this view.
     */
    private void applyImage(String imageUrl, String key, ImageView imageView, boolean saveCache, LoadCallback imgCb) {
        if (imageUrl == null) {
            imageView.setImageResource(android.R.color.transparent);
        } else {
            LoadTask task = null;
            for (LoadTask loadTask : pendingTasks) {
                if (loadTask.key.equals(key)) {
                    task = loadTask;
                    break;
                }
            }

            if (task == null || task.cancelled || task.imageRef != null) {
                if (ImageLoader.cancelOtherLoad(key, imageView)) {
                    switch (this.loadMode) {
                        case CORRECT:
                            final LoadTask loadTask = new LoadTask(imageView, imageUrl, key, saveCache);
                            imageView.setImageDrawable(new LoadingDrawable(loadTask));
                            pendingTasks.add(loadTask);
                            executor.execute(loadTask);
                            break;
                        case NO_DOWNLOADED_DRAWABLE:
                            LoadTask loadTask2 = new LoadTask(imageView, imageUrl, key, saveCache);
                            loadTask2.callback = imgCb;
                            pendingTasks.add(loadTask2);
                            executor.execute(loadTask2);
                            break;
                        case NO_ASYNC_TASK:
                            Bitmap imgFile = this.downloadBitmap(imageUrl, key);
                            this.cacheBitmap(imageUrl, imgFile, false, true, false, false);
                            imageView.setImageBitmap(imgFile);
                            break;
                    }

                } else if (imgCb != null) {
                    imgCb.onResult(false, null);
                }
            } else {
                task.imageRef = new WeakReference<>(imageView);
                task.viewSize = new ImageViewSize(imageView).measure();
                if (task.callback == null) {
                    task.callback = imgCb;
                }
            }
        }
    }

    /**
     * Returns true when the view has no pending task, or when its task targets another key (or a
     * null key), which is then cancelled. Example: the view is loading "a"; a request for "b"
     * cancels that task and returns true, while a request for "a" returns false.
     */
    private static boolean cancelOtherLoad(String paramString, ImageView paramImageView) {
        LoadTask loadTask;
        boolean bool = true;
        if ((loadTask = ImageLoader.findTask(paramImageView)) != null) {
            if ((loadTask.key == null) || (!loadTask.key.equals(paramString))) {
                pendingTasks.remove(loadTask);
                if (loadTask.callback != null) {
                    loadTask.callback.onResult(false, null);
                }
                // The callback is nulled after it is notified so finish cannot report again, and
                // the cancelled flag stops finish from setting the image. Unlike cancelLoad, the
                // view reference is kept.
                loadTask.callback = null;
                loadTask.cancelled = true;
            } else {
                bool = false;
            }
        }
        return bool;
    }

    /**
     * Returns true in every case. Clearing imageRef is what lets displayImage and applyImage later
     * rebind this task to a view, since they reuse only tasks with a null imageRef.
     */
    public static boolean cancelLoad(ImageView paramImageView) {
        boolean bool = true;
        LoadTask loadTask;
        if ((loadTask = ImageLoader.findTask(paramImageView)) != null) {
            pendingTasks.remove(loadTask);
            if (loadTask.callback != null) {
                loadTask.callback.onResult(false, null);
            }
            loadTask.imageRef = null;
            loadTask.callback = null;
            loadTask.cancelled = true;
        }
        return bool;
    }

    /**
     * Compares views by identity. Tasks whose view was detached or collected are skipped; the
     * first match wins, and a null view yields null.
     */
    private static LoadTask findTask(ImageView paramImageView) {
        if (paramImageView == null) {
            return null;
        }
        Iterator<LoadTask> localIterator = pendingTasks.iterator();
        while (localIterator.hasNext()) {
            LoadTask localLoadTask;
            if ((localLoadTask = localIterator.next()).imageRef != null) {
                ImageView localImageView;
                if ((localImageView = localLoadTask.imageRef.get()) == paramImageView) {
                    return localLoadTask;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first task whose key equals the argument.
     */
    private static LoadTask findTaskByUrl(String paramString) {
        Iterator<LoadTask> localIterator = pendingTasks.iterator();
        while (localIterator.hasNext()) {
            LoadTask localLoadTask;
            if ((localLoadTask = localIterator.next()).key.equals(paramString)) {
                return localLoadTask;
            }
        }
        return null;
    }

    private Bitmap downloadBitmap(String paramString1, String paramString2) {
        if (paramString1.startsWith("file://")) {
            return BitmapFactory.decodeFile(paramString1.substring(7));
        }
        try {
            HttpClient localHttpClient = new DefaultHttpClient();
            HttpClientParams.setRedirecting(localHttpClient.getParams(), true);
            HttpGet localHttpGet = new HttpGet(paramString1);
            localHttpGet.addHeader("Connection", "Close");
            try {
                HttpResponse localHttpResponse = localHttpClient.execute(localHttpGet);
                int i;
                // Any status other than 200 broadcasts DOWNLOAD_IMAGE_FAIL with the status code in
                // FAIL_CODE and yields null.
                if ((i = localHttpResponse.getStatusLine().getStatusCode()) != 200) {
                    StringBuilder localStringBuilder = new StringBuilder("Error ").append(i).append(" while retrieving bitmap from ").append(paramString1);
                    Intent localIntent = new Intent("com.dalvinor.momentslibrary.utils.DOWNLOAD_IMAGE_FAIL");
                    Bundle localBundle = new Bundle();
                    localBundle.putInt("FAIL_CODE", i);
                    localIntent.putExtras(localBundle);
                    this.context.sendBroadcast(localIntent);
                } else {
                    Header[] arrayOfHeader = localHttpResponse.getHeaders("Content-Type");
                    // The body is treated as an image when there is no Content-Type header, or
                    // when the first one contains none of xml, html or text, ignoring case.
                    // Example: "image/jpeg" passes, while "text/html; charset=utf-8" returns null.
                    if (arrayOfHeader.length <= 0 ||
                            (!arrayOfHeader[0].getValue().toLowerCase().contains("xml") &&
                                    !arrayOfHeader[0].getValue().toLowerCase().contains("html") &&
                                    !arrayOfHeader[0].getValue().toLowerCase().contains("text"))) {
                        HttpEntity localHttpEntity3;
                        if ((localHttpEntity3 = localHttpResponse.getEntity()) != null) {
                            InputStream localInputStream2 = null;
                            try {
                                localInputStream2 = localHttpEntity3.getContent();
                                FileManager fileManager = FileManager.getInstance();
                                // saving bitmap
                                File localFile2 = new File(fileManager.getImagePath(paramString2, false));
                                try {
                                    localFile2.createNewFile();
                                    AppStorage.copyStreamOrThrow(localInputStream2, new FileOutputStream(localFile2));
                                } catch (FileNotFoundException e) {
                                    Logger2.flush();
                                } catch (IOException e) {
                                    StringBuilder localStringBuilder3 = new StringBuilder().append(e.toString()).append(" ").append(localFile2.getAbsolutePath());
                                    Logger2.flush();
                                    localFile2.delete();
                                    return null;
                                }
                                return FileManager.getInstance().getBitmap(paramString2, false);
                            } finally {
                                if (localInputStream2 != null) {
                                    localInputStream2.close();
                                }
                                localHttpEntity3.consumeContent();
                            }
                        }
                    }
                }
            } catch (IOException localIOException1) {
                localHttpGet.abort();
            } catch (IllegalStateException localIllegalStateException1) {
                localHttpGet.abort();
            } catch (Exception localException2) {
                localHttpGet.abort();
            } finally {
                // For the DefaultHttpClient created above, the else branch runs and shuts down its
                // connection manager, releasing the connection.
                if ((localHttpClient instanceof AndroidHttpClient)) {
                    ((AndroidHttpClient) localHttpClient).close();
                } else {
                    localHttpClient.getConnectionManager().shutdown();
                }
            }
        } catch (Exception localException1) {
            localException1.printStackTrace();
        }
        return null;
    }

    /**
     * Both memory tiers are emptied only when the mode actually changes.
     */
    public final void setLoadMode(LoadMode loadMode) {
        if (this.loadMode != loadMode) {
            this.loadMode = loadMode;
            clearCaches();
        }
    }

    /**
     * Every size and shape variant of an image gets its own hashed key. Example: "u", 100, 80,
     * false, FIT_XY, 0 hashes "u_100_80_false_0"; other scale types add the ordinal before the
     * round value. A zero width or height returns url unchanged, so unmeasured views share the raw
     * image's entry.
     */
    private static String buildCacheKey(String url, int imageW, int imageH, boolean needRound, ImageView.ScaleType sc, int round3) {
        if (imageW != 0 && imageH != 0) {
            // if is FIT_XY, no need imageScaleType
            final String key;
            if (sc == ImageView.ScaleType.FIT_XY) {
                key = String.format("%s_%d_%d_%b_%d", url, imageW, imageH, needRound, round3);
            } else {
                key = String.format("%s_%d_%d_%b_%d_%d", url, imageW, imageH, needRound, sc.ordinal(), round3);
            }
            return Md5Utils.md5(key);
        }
        return url;
    }

    /**
     * A null bitmap is ignored. The first flag stores it in memoryCache (under its lock, since
     * LoadTask threads call this too); the second saves it through FileManager with the last two
     * flags passed on.
     */
    public final void cacheBitmap(String paramString, Bitmap paramBitmap, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4) {
        if (paramBitmap != null) {
            if (paramBoolean1) {
                synchronized (memoryCache) {
                    memoryCache.put(paramString, paramBitmap);
                    Logger2.close();
                }
            }
            if (paramBoolean2) {
                FileManager.getInstance().saveBitmap(paramBitmap, paramString, paramBoolean3, paramBoolean4);
            }
        }
    }

    /**
     * Looks up the sized key in memory, then soft references, then on disk unless paramBoolean. On
     * a miss, the source is paramBitmap or, when disk is allowed, the raw image read without
     * caching it in memory. With a positive size, FIT_XY stretches each axis on its own (a 200x100
     * source in a 100x100 view scales by 0.5 and 1.0), other types center-crop, and rounding
     * follows. The result is stored in memory and on disk under the sized key; a non-positive size
     * returns the source unscaled.
     */
    public final Bitmap getScaledBitmap(String paramString, ImageViewSize viewSize, Bitmap paramBitmap, boolean paramBoolean) {
        Bitmap outputBitmap;
        int width = viewSize.getWidth();
        int height = viewSize.getHeight();
        boolean needRound = viewSize.isCircle();
        int round3 = viewSize.getRound3();
        String str2 = ImageLoader.buildCacheKey(paramString, width, height, needRound, viewSize.getScaleType(), round3);
        Bitmap bitmap = getCachedBitmap(str2, false, paramBoolean, true);
        if (bitmap != null) {
            return bitmap;
        } else {
            if (paramBitmap != null || !paramBoolean) {
                if (paramBitmap != null) {
                    bitmap = paramBitmap;
                } else {
                    bitmap = getCachedBitmap(paramString, true, paramBoolean, false);
                }
                if (bitmap != null && width > 0 && height > 0) {
                    outputBitmap = bitmap;
                    if (viewSize.getScaleType() == ImageView.ScaleType.FIT_XY) {
                        int w = outputBitmap.getWidth();
                        int h = outputBitmap.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.postScale(((float) width) / w,
                                ((float) height) / h);
                        outputBitmap = Bitmap.createBitmap(outputBitmap, 0, 0, w, h,
                                matrix, true);
                    } else {
                        outputBitmap = BitmapUtil.centerCropScale(outputBitmap, width, height);
                    }
                    if (needRound) {
                        outputBitmap = BitmapUtil.makeRoundedCorner(outputBitmap, outputBitmap.getWidth(), outputBitmap.getHeight(), round3);
                    }
                    this.cacheBitmap(str2, outputBitmap, true, true, true, true);
                    return outputBitmap;
                } else {
                    return bitmap;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same key choice as displayImage, then returns whatever getScaledBitmap finds or
     * builds.
     */
    private Bitmap resolveBitmap(String paramString1, String paramString2, ImageView paramImageView, boolean paramBoolean) {
        String str;
        if ((paramString2 != null) && (paramString2.length() > 0)) {
            str = paramString2;
        } else {
            str = paramString1;
        }
        ImageViewSize viewSize = new ImageViewSize(paramImageView).measure();
        return getScaledBitmap(str, viewSize, null, paramBoolean);
    }

    /**
     * Applies the same FIT_XY or center-crop scaling and optional rounding as getScaledBitmap to
     * an already decoded bitmap, then caches the result in memory and on disk under the sized key.
     */
    private Bitmap scaleAndCache(String str, int width, int height, boolean needRound, ImageView.ScaleType scaleType, int round, Bitmap bitmap) {
        final Bitmap outputBitmap;

        if (scaleType == ImageView.ScaleType.FIT_XY) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(((float) width) / w,
                    ((float) height) / h);
            outputBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h,
                    matrix, true);
        } else {
            outputBitmap = BitmapUtil.centerCropScale(bitmap, width, height);
        }
        if (needRound) {
            Bitmap clipBitmap = BitmapUtil.makeRoundedCorner(outputBitmap, outputBitmap.getWidth(), outputBitmap.getHeight(), round);
            this.cacheBitmap(buildCacheKey(str, width, height, needRound, scaleType, round), clipBitmap, true, true, true, true);
            return clipBitmap;
        }
        this.cacheBitmap(buildCacheKey(str, width, height, needRound, scaleType, round), outputBitmap, true, true, true, true);
        return outputBitmap;
    }

    /**
     * Checks memory, then soft references, then disk. A live soft entry replaces a memory hit.
     * skipFs skips the disk, while skipMem only stops a disk hit from being added to memoryCache.
     * A decoded bitmap with zero width or height counts as a miss.
     */
    private Bitmap getCachedBitmap(String url, boolean skipMem, boolean skipFs, boolean needRound3) {
        Bitmap bitmap = null;
        synchronized (memoryCache) {
            if ((bitmap = memoryCache.get(url)) != null) {
                // move it to tail:
                memoryCache.remove(url);
                memoryCache.put(url, bitmap);
                Logger2.close();
            }
        }
        SoftReference<Bitmap> reference = softCache.get(url);
        if (reference != null) {
            Bitmap softBitmap;
            if ((softBitmap = (reference.get())) != null) {
                bitmap = softBitmap;
                Logger2.close();
            } else {
                Logger2.close();
                softCache.remove(url);
            }
        }
        if (bitmap == null && !skipFs) {
            bitmap = FileManager.getInstance().getBitmap(url, needRound3);
            if (bitmap != null && (bitmap.getHeight() == 0 || bitmap.getWidth() == 0)) {
                bitmap = null;
            }
            if (bitmap != null && !skipMem) {
                synchronized (memoryCache) {
                    memoryCache.put(url, bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * Only the two memory tiers are emptied; files on disk stay.
     */
    private void clearCaches() {
        memoryCache.clear();
        softCache.clear();
    }

    /**
     * Selects what displayImage and applyImage do on a miss; see their switch cases.
     */
    public enum LoadMode {
        NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT
    }

    public interface LoadCallback {
        /**
         * Called with false and null when a task is cancelled, and from finish with the result,
         * success meaning a non-null bitmap.
         */
        void onResult(boolean success, Bitmap bitmap);

        Bitmap getBitmap();
    }

    /**
     * Opaque black placeholder used in CORRECT mode, holding its task only weakly.
     */
    static final class LoadingDrawable extends ColorDrawable {
        private final WeakReference<LoadTask> task;

        public LoadingDrawable(LoadTask task) {
            super(0xff000000);
            this.task = new WeakReference<>(task);
        }
    }

    /**
     * A Runnable for one image request. url is fetched, key names the cache entries and files, and
     * the view is held weakly so a queued task does not keep it alive. tempId and downloaded tell
     * finish whether to rename or delete the temporary file.
     */
    final class LoadTask implements Runnable {
        private String url;
        WeakReference<ImageView> imageRef;
        String key;
        LoadCallback callback;
        boolean downloaded = false;
        String tempId = null;
        boolean cancelled = false;
        private ImageViewSize viewSize;
        private Boolean cacheResized;

        public LoadTask(ImageView imageView, String url, String key, boolean saveCache) {
            this.url = url;
            // An empty or null key falls back to url. A null view leaves viewSize null, and run
            // then skips scaling.
            this.key = (key != null && key.length() > 0) ? key : url;
            this.cacheResized = saveCache;
            if (imageView != null) {
                this.imageRef = new WeakReference<>(imageView);
                this.viewSize = new ImageViewSize(imageView).measure();
            } else {
                imageRef = null;
                viewSize = null;
            }
        }

        private boolean isCancelled() {
            return cancelled;
        }

        private void cancel() {
            this.cancelled = true;
        }

        /**
         * Runs on an executor thread; every path ends in postResult, so finish always removes the
         * task from pendingTasks.
         */
        @Override
        public final void run() {
            Bitmap bitmap = null;
            if (cancelled) {
                postResult(null);
                return;
            }
            // With saveCache and a measured width, the resized file is tried first. A hit goes to
            // memory only (the disk flag is false, as it is already on disk) and is posted
            // unscaled.
            if (cacheResized) {
                if (viewSize != null && viewSize.width > 0) {
                    String k = buildCacheKey(key, viewSize.width, viewSize.height, viewSize.circle, viewSize.scaleType, viewSize.round);
                    bitmap = FileManager.getInstance().getBitmap(k, true);
                    if (bitmap != null) {
                        cacheBitmap(k, bitmap, true, false, true, true);
                        postResult(bitmap);
                        return;
                    }
                } else {
                    bitmap = FileManager.getInstance().getBitmap(key, false);
                }
            }
            // Falls back to the raw file when nothing usable was found, including when the earlier
            // read gave an empty bitmap.
            if (bitmap == null || (bitmap.getHeight() == 0 || bitmap.getWidth() == 0)) {
                bitmap = FileManager.getInstance().getBitmap(key, false);
            }
            if (bitmap == null || (bitmap.getHeight() == 0 || bitmap.getWidth() == 0)) {
                // A random hashed id gives the download a temporary file name, key plus tempId, so
                // an unfinished file never sits at the key's own path.
                tempId = Md5Utils.md5(UUID.randomUUID().toString());
                if (callback != null) {
                    bitmap = null;
                }
                if (bitmap == null || (bitmap.getHeight() == 0 || bitmap.getWidth() == 0)) {
                    bitmap = downloadBitmap(url, key + tempId);
                }
                downloaded = bitmap != null;
                StringBuilder localStringBuilder = new StringBuilder().append("downloadBitmap ").append(this.url);
                Logger2.close();
            }
            // Scales with paramBoolean false, which stores the sized variant in memory and on
            // disk.
            if (bitmap != null && viewSize != null) {
                bitmap = getScaledBitmap(key, viewSize, bitmap, false);
            }
            postResult(bitmap);
        }

        /**
         * Moves the result to mainHandler's thread, where finish touches the view and the shared
         * list.
         */
        private void postResult(final Bitmap result) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    finish(result);
                }
            });
        }

        /**
         * The temporary file becomes the key's file only after a successful download, and is
         * deleted otherwise. Cancelling nulls the callback, so a cancelled task reports nothing
         * here, and the image is set only when the task is live, the bitmap is non-empty and the
         * view still exists.
         */
        private void finish(Bitmap paramBitmap) {
            pendingTasks.remove(this);
            if (this.tempId != null) {
                File localFile = new File(FileManager.getInstance().getImagePath(this.key + this.tempId, false));
                if (localFile.exists()) {
                    if (this.downloaded) {
                        localFile.renameTo(new File(FileManager.getInstance().getImagePath(this.key, false)));
                    } else {
                        localFile.delete();
                    }
                }
            }
            if (this.callback != null) {
                this.callback.onResult(paramBitmap != null, paramBitmap);
            }
            if ((!this.cancelled) && (paramBitmap != null) && (paramBitmap.getHeight() != 0) && (paramBitmap.getWidth() != 0) && (this.imageRef != null)) {
                ImageView localImageView;
                if ((localImageView = this.imageRef.get()) != null) {
                    localImageView.setImageBitmap(paramBitmap);
                }
            } else {
                return;
            }
        }

        /**
         * Performs the same completion as finish for a task given as an argument.
         */
        private static void finishTask(LoadTask loadTask, Bitmap bitmap) {
            pendingTasks.remove(loadTask);
            if (loadTask.tempId != null) {
                File tempFile = new File(FileManager.getInstance().getImagePath(loadTask.key + loadTask.tempId, false));
                if (tempFile.exists()) {
                    if (loadTask.downloaded) {
                        tempFile.renameTo(new File(FileManager.getInstance().getImagePath(loadTask.key, false)));
                    } else {
                        tempFile.delete();
                    }
                }
            }
            if (loadTask.callback != null) {
                loadTask.callback.onResult(bitmap != null, bitmap);
            }
            if ((!loadTask.cancelled) && (bitmap != null) && (bitmap.getHeight() != 0) && (bitmap.getWidth() != 0) && (loadTask.imageRef != null)) {
                ImageView localImageView;
                if ((localImageView = loadTask.imageRef.get()) != null) {
                    localImageView.setImageBitmap(bitmap);
                }
            } else {
                return;
            }
        }
    }

    /**
     * A snapshot of a view's target size, scale type and rounding, used to build sized cache keys
     * and to scale bitmaps.
     */
    private final class ImageViewSize {
        boolean circle;
        int round;
        int width;
        int height;
        ImageView.ScaleType scaleType;
        private ImageView view;

        public ImageViewSize(ImageView imageView) {
            this.view = imageView;
        }

        private int getWidth() {
            return width;
        }

        private int getHeight() {
            return height;
        }

        private boolean isCircle() {
            return circle;
        }

        private int getRound3() {
            return round;
        }

        private ImageView.ScaleType getScaleType() {
            return scaleType;
        }

        /**
         * Defaults to 0x0 FIT_XY with no rounding, which for a null view makes buildCacheKey
         * return the plain url. A BaseCircleImageView supplies circle and round but keeps FIT_XY;
         * other views use their own scale type.
         */
        public final ImageViewSize measure() {
            this.width = 0;
            this.height = 0;
            this.circle = false;
            this.round = 0;
            this.scaleType = ImageView.ScaleType.FIT_XY;
            if (this.view != null) {
                if ((this.view instanceof BaseCircleImageView)) {
                    this.circle = ((BaseCircleImageView) this.view).showCircle;
                    this.round = ((BaseCircleImageView) this.view).getRound();
                } else {
                    this.scaleType = this.view.getScaleType();
                }
                ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
                if (layoutParams != null) {
                    this.width = layoutParams.width;
                    this.height = layoutParams.height;
                }
                // android:layout_width="wrap_content" or "match_parent"
                if (this.width <= 0 || this.height <= 0) {
                    this.width = this.view.getWidth();
                    this.height = this.view.getHeight();
                }
            }
            // decrease imageSize while screen density > 3.0.
            float density = ImageLoader.this.context.getResources().getDisplayMetrics().density;
            // Example: 1440 px at density 4.0 becomes 1440 / 4 * 3 = 1080, capping stored images
            // at the 3.0 density scale.
            if (density > 3.0f) {
                // base on 3.0.
                this.width = (int) ((this.width / density) * 3.0f);
                this.height = (int) ((this.height / density) * 3.0f);
            }
            return this;
        }
    }
}
