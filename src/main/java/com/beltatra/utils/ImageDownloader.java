package com.beltatra.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.beltatra.utils.views.BaseCircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

/** 
 * 管理图片下载、缓存
 */
public final class ImageDownloader {

	private static ImageDownloader instance = new ImageDownloader();

	public static ImageDownloader getInstance() {
		return instance;
	}

	/**
	 * Null until init runs; ViewParams.measure reads display density from it and downloadBitmap
	 * broadcasts through it.
	 */
	public Context context;

	private ImageDownloader() {

	}

	public void init(Context context) {
		this.context = context;
	}

	private static final String LOG_TAG = "ImageDownloader";

	/**
	 * Selects the branch of the switch in displayImage; a change through setMode also empties both
	 * memory caches.
	 */
	private LoadMode mode = LoadMode.NO_DOWNLOADED_DRAWABLE;
	/**
	 * Tasks queued or running whose result has not been delivered; entries leave through the
	 * posted result or the two cancel methods.
	 */
	private static ArrayList<DownloadTask> pendingTasks = new ArrayList<DownloadTask>();
	/**
	 * Up to three DownloadTask.run calls proceed at once, which is why hardCache is touched only
	 * inside synchronized blocks.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * The no-argument Handler binds to the Looper of the thread that loads this class, so posted
	 * results run on that thread.
	 */
	private static Handler mainHandler = new Handler();

	/**
	 * 图片加载回调。fetchBitmap可在下载前提供位图，onResult报告加载结果。
	 */
	public interface BitmapCallback {
		/**
		 * Called on a worker thread only after both disk lookups miss; a null or zero-sized return
		 * falls through to the HTTP download.
		 */
		Bitmap fetchBitmap(String url);

		/**
		 * Receives (false, null) synchronously for an empty url or when a task is cancelled,
		 * otherwise from the posted task result.
		 */
		void onResult(boolean success, Bitmap b);
	}

	/**
	 * NO_ASYNC_TASK downloads on the calling thread; NO_DOWNLOADED_DRAWABLE queues a task that
	 * carries the callback; CORRECT queues a task behind a black placeholder but drops the
	 * callback.
	 */
	public enum LoadMode {
		NO_ASYNC_TASK,
		NO_DOWNLOADED_DRAWABLE,
		CORRECT
	}

	/**
	 * 切换加载模式，模式改变时清空内存缓存。
	 */
	public void setMode(LoadMode mode) {
		if (this.mode != mode) {
			this.mode = mode;
			clearCaches();
		}
	}

	/**
	 * 显示url指定的图片到指定的imageView中。
	 * 
	 * @param url                   位于服务器上的图片的url。该参数不能为null或空串
	 * @param view                  目标imageView
	 * @return true表示已命中缓存或磁盘上已有该图片（或参数为空）；false表示需要下载。
	 */
	public boolean displayImage(String url, String urlClient, ImageView view) {
		// Defaults onDisk to false, so memory and disk are both checked on the calling thread.
		return displayImage(url, urlClient, view, false);
	}

	public boolean displayImage(String url, String urlClient, ImageView view, boolean onDisk) {
		return displayImage(url, urlClient, view, onDisk, null);
	}

	/**
	 * 提供所有的功能。
	 * @param url                   位于服务器上的图片的url。该参数不能为null或空串
	 * @param urlClient             相当于一个key。作为客户端用于本地缓存用的。如果为null或空串，则采用url作为key。
	 * @param view                  目标imageView
	 * @param onDisk                为true时不在调用线程读取磁盘缓存，交给下载任务读取。
	 * @param callback              回调方法，可为null
	 * @return true表示已命中缓存或磁盘上已有该图片（或参数为空）；false表示需要下载。
	 */
	public boolean displayImage(String url, String urlClient, ImageView view, boolean onDisk, BitmapCallback callback) {

		// Detaches any earlier task from this view first: its callback hears failure and, being
		// cancelled, its late result never reaches this view.
		cancelDisplay(view);

		// If url is empty the call counts as finished: the callback hears failure and true
		// is returned, so nothing is downloaded.
		if (TextUtils.isEmpty(url)) {
			if (callback != null) {
				callback.onResult(false, null);
			}
			return true;
		}

		ViewParams params = new ViewParams(view).measure();
		// The client key wins when non-empty; memory, disk and task lookups all use it, while only
		// the HTTP request uses url.
		String localUrl = urlClient == null || urlClient.length() <= 0 ? url : urlClient;
		// With onDisk true resolveBitmap skips disk reads, so only the memory caches can hit on
		// this thread.
		Bitmap b = resolveBitmap(localUrl, params, null, onDisk);

		if (null == b) {
			boolean isInCache = false;
			// The disk check here only sets the return value and blanks the view; the file itself
			// is read later by the task.
			if (onDisk && AppStorage.getInstance().imageExists(localUrl)) {
				isInCache = true;
				if (view != null) {
					view.setImageResource(android.R.color.transparent);
				}
			}

			if (url != null) {
				// A live task for this key that lost its view (its target was cleared by
				// cancelDisplay) is adopted by this view, and an existing callback on it is kept.
				DownloadTask task = findTaskByUrl(localUrl);
				if (task != null && !task.isCancelled() && task.target == null) {
					task.target = new WeakReference<ImageView>(view);
					task.params = new ViewParams(view).measure();
					if (task.callback == null) {
						task.callback = callback;
					}
					return isInCache;
				} else {
					// False means this view already has a task for the same key; nothing new
					// starts and the new callback hears failure while the running task keeps its
					// own.
					if (!cancelStale(localUrl, view)) {
						if (callback != null) {
							callback.onResult(false, null);
						}
						return isInCache;
					}
				}

				switch (mode) {
					case NO_ASYNC_TASK:
						// Blocks the calling thread on the network, then saves the bitmap again
						// under url, not localUrl, before showing it.
						Bitmap bmp = downloadBitmap(url, localUrl);
						cacheBitmap(url, bmp, false, true, false, false);
						view.setImageBitmap(bmp);
						break;

					case NO_DOWNLOADED_DRAWABLE:
						task = new DownloadTask(view, url, localUrl, onDisk);
						task.callback = callback;
						// Registered before execute, so findTask and findTaskByUrl see the task
						// even before a worker thread picks it up.
						pendingTasks.add(task);
						executor.execute(task);
						break;

					case CORRECT:
						task = new DownloadTask(view, url, localUrl, onDisk);
						view.setImageDrawable(new PlaceholderDrawable(task));
						pendingTasks.add(task);
						executor.execute(task);
						break;
				}
				return isInCache;
			} else {
				view.setImageResource(android.R.color.transparent);
				return isInCache;
			}
		} else {
			// A memory hit still detaches a task on this view for a different key; a task for the
			// same key keeps running.
			cancelStale(localUrl, view);
			if (view != null) { // 即使取消,状态也不好说。至少bitmap显示在屏幕上了。
				view.setImageBitmap(b);
			}
			if (callback != null) {
				callback.onResult(true, b);
			}
		}

		return true;
	}

	/**
	 * Repeats displayImage's task reuse and dispatch steps, without the memory lookup, and keys
	 * everything by urlClient exactly as passed.
	 */
	@SuppressWarnings("unused")
	private void showImage(String url, String urlClient, ImageView view, boolean onDisk, BitmapCallback callback) {
		if (url == null) {
			view.setImageResource(android.R.color.transparent);
			return;
		}

		DownloadTask task = findTaskByUrl(urlClient);
		if (task != null && !task.isCancelled() && task.target == null) {
			task.target = new WeakReference<ImageView>(view);
			task.params = new ViewParams(view).measure();
			if (task.callback == null) {
				task.callback = callback;
			}
			return;
		} else {
			if (!cancelStale(urlClient, view)) {
				if (callback != null) {
					callback.onResult(false, null);
				}
				return;
			}
		}

		switch (mode) {
			case NO_ASYNC_TASK:
				Bitmap bmp = downloadBitmap(url, urlClient);
				cacheBitmap(url, bmp, false, true, false, false);
				view.setImageBitmap(bmp);
				break;

			case NO_DOWNLOADED_DRAWABLE:
				task = new DownloadTask(view, url, urlClient, onDisk);
				task.callback = callback;
				pendingTasks.add(task);
				executor.execute(task);
				break;

			case CORRECT:
				task = new DownloadTask(view, url, urlClient, onDisk);
				view.setImageDrawable(new PlaceholderDrawable(task));
				pendingTasks.add(task);
				executor.execute(task);
				break;
		}
	}

	/**
	 * Returns true if the current download has been canceled or if there was no download in progress on this image view. Returns false if the download in progress deals with the same
	 * url. The download is not stopped in that case.
	 */
	private static boolean cancelStale(String url, ImageView view) {
		DownloadTask task = findTask(view);
		if (task != null) {
			// Same url already in progress, do nothing, this work will be reused
			if (task.key != null && task.key.equals(url)) {
				return false;
			}

			// Removing the task from the list and setting cancelled makes run post null at once if
			// it has not started; if it has, postResult neither calls back nor touches a view.
			pendingTasks.remove(task);
			if (task.callback != null) {
				task.callback.onResult(false, null);
			}
			task.callback = null;
			task.cancelled = true;
		}
		return true;
	}

	/**
	 * 取消该view上正在进行的下载任务，总是返回true。
	 */
	public static boolean cancelDisplay(ImageView view) {
		// Unlike cancelStale this also clears target, so the posted result cannot find the view
		// even through a later adoption.
		DownloadTask task = findTask(view);
		if (task != null) {
			pendingTasks.remove(task);
			if (task.callback != null) {
				task.callback.onResult(false, null);
			}
			task.target = null;
			task.callback = null;
			task.cancelled = true;
		}
		return true;
	}

	/**
	 * Matches by view identity through the weak reference and returns the first match; a null view
	 * never matches.
	 */
	private static DownloadTask findTask(ImageView view) {
		if (view == null)
			return null;
		for (DownloadTask task : pendingTasks) {
			if (task.target != null && task.target.get() == view) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Compares each task's key with equals and returns the first match.
	 */
	private static DownloadTask findTaskByUrl(String url) {
		for (DownloadTask task : pendingTasks) {
			if (task.key.equals(url)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * 下载url的bitmap并写入urlClient文件。
	 * 
	 * @param url 位于服务器上的图片的url。该参数不能为null或空串
	 * @param urlClient 相当于一个key。作为客户端用于本地缓存用的。
	 * @return 下载得到的bmp。
	 */
	private Bitmap downloadBitmap(String url, String urlClient) {
		// Local files are decoded straight from the path and are never copied into the disk cache.
		if (url.startsWith("file://")) {
			return BitmapFactory.decodeFile(url.substring("file://".length()));
		}
		try {
			// A fresh client is built per call and its connection manager is shut down in the
			// finally below.
			final HttpClient client = new DefaultHttpClient();
			HttpClientParams.setRedirecting(client.getParams(), true);// 允许重定向
			final HttpGet getRequest = new HttpGet(url);
			getRequest.addHeader("Connection", "Close");

			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 is broadcast with the code under
				// DOWNLOAD_IMAGE_FAIL_CODE and counts as failure.
				if (statusCode != HttpStatus.SC_OK) {
					Intent intent = new Intent(DOWNLOAD_IMAGE_FAIL);
					Bundle b = new Bundle();
					b.putInt(DOWNLOAD_IMAGE_FAIL_CODE, statusCode);
					intent.putExtras(b);
					context.sendBroadcast(intent);
					return null;
				}

				Header[] hs = response.getHeaders("Content-Type");
				// Only the first Content-Type header is inspected; for example "text/html;
				// charset=utf-8" contains "text" and returns null without reading the body.
				if (hs.length > 0) {
					String s = hs[0].getValue().toLowerCase();
					if (s.contains("xml") || s.contains("html") || s.contains("text")) {
						return null;
					}
				}

				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();
						// The body is written to the file for urlClient (a temporary key when
						// called from a task) and the bitmap is then decoded from that file.
						File f = new File(AppStorage.getInstance().getImagePath(urlClient, false));
						try {
							f.createNewFile();
							AppStorage.copyStreamOrThrow(inputStream, new FileOutputStream(f));
						} catch (FileNotFoundException e) {
							DebugLog.d();
						} catch (IOException e) {
							// A failed copy deletes the partial file so no truncated image remains
							// under that key.
							DebugLog.d();
							f.delete();
							return null;
						}
						return AppStorage.getInstance().loadImage(urlClient, false);
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						entity.consumeContent();
					}
				}
			} catch (IOException e) {
				getRequest.abort();
			} catch (IllegalStateException e) {
				getRequest.abort();
			} catch (Exception e) {
				getRequest.abort();
			} finally {
				if ((client instanceof AndroidHttpClient)) {
					((AndroidHttpClient) client).close();
				} else {
					client.getConnectionManager().shutdown();
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Action and extra key of the broadcast sent on a non-200 response.
	 */
	public static final String DOWNLOAD_IMAGE_FAIL = "com.beltatra.utils.DOWNLOAD_IMAGE_FAIL";
	public static final String DOWNLOAD_IMAGE_FAIL_CODE = "FAIL_CODE";

	/**
	 * 下载任务：依次从磁盘缓存、回调、网络获取位图，并在主线程中显示到目标view上。
	 */
	final class DownloadTask implements Runnable {
		@SuppressWarnings("unused")
		private String url;
		/**
		 * Cache key: urlClient when non-empty, otherwise the server url.
		 */
		String key;
		private Boolean onDisk;
		/**
		 * Held weakly so a queued task does not keep a discarded view alive.
		 */
		WeakReference<ImageView> target;
		BitmapCallback callback;
		/**
		 * Size and shape captured when the task was made or adopted, used to pick and build the
		 * scaled file.
		 */
		private ViewParams params;
		/**
		 * True only when the callback or the network produced a bitmap; postResult then renames
		 * the temporary file to the key instead of deleting it.
		 */
		boolean cacheAfter = false;
		/**
		 * Random MD5 suffix, so two downloads of the same key write to different temporary files.
		 */
		String tempSuffix = null;
		boolean cancelled = false;

		@SuppressWarnings("unused")
		private boolean isCancelled() {
			return cancelled;
		}

		@SuppressWarnings("unused")
		private void cancel() {
			cancelled = true;
		}

		public DownloadTask(ImageView view, String urlServer, String urlClient, boolean onDisk) {
			url = urlServer;
			this.key = urlClient == null || urlClient.length() <= 0 ? urlServer : urlClient;
			this.onDisk = onDisk;
			if (view != null) {
				target = new WeakReference<ImageView>(view);
				params = new ViewParams(view).measure();
			} else {
				target = null;
				params = null;
			}
		}

		@Override
		public void run() {
			if (cancelled) { // 这个 继续保留。为了应对一开始加入等待队列才能发现的。其余的不再检查cancelled。
				// Reports null so the posted step still removes the task; a cancelled task has no
				// callback left to notify.
				postResult(null);
				return;
			}

			Bitmap b = null;
			if (onDisk) {
				// With a known width the scaled file is tried first; a hit goes into hardCache
				// only and is posted without rescaling.
				if (params != null && params.getWidth() > 0) {
					String filepath = buildCacheKey(key, params.getWidth(), params.getHeight(), params.isCircle(), params.getScaleType(), params.getRound2());
					b = AppStorage.getInstance().loadImage(filepath, true);
					if (null != b) {
						cacheBitmap(filepath, b, true, false, true, true);
						postResult(b);
						return;
					}
				} else {
					b = AppStorage.getInstance().loadImage(key, false);
				}
			}

			if (b == null || b.getHeight() == 0 || b.getWidth() == 0) {
				// Falls back to the unscaled original saved under the plain key.
				b = AppStorage.getInstance().loadImage(key, false);
			}

			if (b == null || b.getHeight() == 0 || b.getWidth() == 0) {
				tempSuffix = HashUtils.md5(UUID.randomUUID().toString());
				if (callback != null) {
					b = callback.fetchBitmap(url);
				}

				if (b == null || b.getHeight() == 0 || b.getWidth() == 0) {
					// Written under key plus suffix, so a failed or partial download never
					// replaces a good file under the plain key.
					b = downloadBitmap(url, key + tempSuffix);
				}
				cacheAfter = b != null;

				DebugLog.d();
			}

			if (b != null && params != null) {
				// Looks for a scaled copy first and otherwise scales b, which stores the scaled
				// bitmap in hardCache and on disk.
				b = resolveBitmap(key, params, b, false);
			}

			postResult(b);
		}

		private void postResult(final Bitmap result) {
			// List changes, file renames, the callback and the view update all run on
			// mainHandler's thread, not the worker.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					pendingTasks.remove(DownloadTask.this);

					// When a bitmap came from fetchBitmap no temporary file exists, so this step
					// does nothing.
					if (tempSuffix != null) {
						String filePath = key;
						File file = new File(AppStorage.getInstance().getImagePath(filePath + tempSuffix, false));
						if (file.exists()) {
							if (cacheAfter) {
								file.renameTo(new File(AppStorage.getInstance().getImagePath(filePath, false)));
							} else {
								file.delete();
							}
						}
					}

					if (callback != null) {
						callback.onResult(null != result, result);
					}

					// The view is set only for a live task with a non-empty bitmap whose view is
					// still attached and not collected.
					if (!cancelled && result != null && result.getHeight() != 0 && result.getWidth() != 0) {
						if (target != null) {
							ImageView v = target.get();
							if (v != null) {
								v.setImageBitmap(result);
							}
						}
					}
				}
			});
		}

		@SuppressWarnings("unused")
		private void deliverResult(Bitmap result) {
			pendingTasks.remove(DownloadTask.this);

			if (tempSuffix != null) {
				String filePath = key;
				File file = new File(AppStorage.getInstance().getImagePath(filePath + tempSuffix, false));
				if (file.exists()) {
					if (cacheAfter) {
						file.renameTo(new File(AppStorage.getInstance().getImagePath(filePath, false)));
					} else {
						file.delete();
					}
				}
			}

			if (callback != null) {
				callback.onResult(null != result, result);
			}

			if (!cancelled && result != null && result.getHeight() != 0 && result.getWidth() != 0) {
				if (target != null) {
					ImageView v = target.get();
					if (v != null) {
						v.setImageBitmap(result);
					}
				}
			}
		}

		@SuppressWarnings("unused")
		private static void finishTask(DownloadTask task, Bitmap result) {
			pendingTasks.remove(task);

			if (task.tempSuffix != null) {
				String filePath = task.key;
				File file = new File(AppStorage.getInstance().getImagePath(filePath + task.tempSuffix, false));
				if (file.exists()) {
					if (task.cacheAfter) {
						file.renameTo(new File(AppStorage.getInstance().getImagePath(filePath, false)));
					} else {
						file.delete();
					}
				}
			}

			if (task.callback != null) {
				task.callback.onResult(null != result, result);
			}

			if (!task.cancelled && result != null && result.getHeight() != 0 && result.getWidth() != 0) {
				if (task.target != null) {
					ImageView v = task.target.get();
					if (v != null) {
						v.setImageBitmap(result);
					}
				}
			}
		}
	}

	/**
	 * A fake Drawable that will be attached to the imageView while the download is in progress.
	 */
	final static class PlaceholderDrawable extends ColorDrawable {
		/**
		 * The drawable points to its task only weakly, so it does not keep a finished task
		 * reachable.
		 */
		private final WeakReference<DownloadTask> ownerTask;

		public PlaceholderDrawable(DownloadTask task) {
			super(Color.BLACK);
			ownerTask = new WeakReference<DownloadTask>(task);
		}

		@SuppressWarnings("unused")
		private DownloadTask getTask() {
			return ownerTask.get();
		}
	}

	/**
	 * 10 * 1000 = 10,000 ms between the last schedulePurge call and the clearing of both caches.
	 */
	private static final int DELAY_BEFORE_PURGE = 10 * 1000; // in
																// milliseconds

	private static final int HARD_CACHE_CAPACITY = 20;

	// A subclass of LinkedHashMap that removes eldest entry if map size is
	// greater than HARD_CACHE_CAPACITY. Entries with removed eldest entry
	// are transferred to soft reference cache.
	private final HashMap<String, Bitmap> hardCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY, 0.75f, true) {
		// The map is in access order, so the least recently used entry is eldest; putting a 21st
		// entry gives size 21 > 20 and moves that entry to softCache.
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			if (size() > HARD_CACHE_CAPACITY) {
				// Entries push-out of hard reference cache are transferred to
				// soft reference cache
				softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			} else
				return false;
		}
	};

	// 从hardCache中被挤出的位图以软引用保存在这里。
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

	/**
	 * Clear the hard and soft caches.
	 */
	private void clearCaches() {
		// Drops references only; bitmaps are not recycled and disk files stay.
		hardCache.clear();
		softCache.clear();
	}

	public static void clearSoftCache() {
		softCache.clear();
	}

	/**
	 * Snapshot of the target size and shape taken at measure time, because tasks run after the
	 * view may have changed.
	 */
	private final class ViewParams {

		private ImageView view;

		private int width;
		private int height;
		private boolean circle;
		private int round;
		private ScaleType scaleType;

		private ScaleType getScaleType() {
			return scaleType;
		}

		private void setScaleType(ScaleType scaleType) {
			this.scaleType = scaleType;
		}

		public ViewParams(ImageView view) {
			this.view = view;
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

		private int getRound2() {
			return round;
		}

		/**
		 * Every field is reset first, so a repeated call never keeps stale values, and a null view
		 * measures 0 x 0.
		 */
		public ViewParams measure() {
			width = 0;
			height = 0;
			circle = false;
			round = 0;
			scaleType = ImageView.ScaleType.FIT_XY;
			if (view != null) {
				// Circle views keep FIT_XY and take circle and round from the view; other views
				// use their own scale type.
				if ((view instanceof BaseCircleImageView)) {
					circle = ((BaseCircleImageView) view).showCircle;
					round = ((BaseCircleImageView) view).getRound();
				} else {
					scaleType = view.getScaleType();
				}

				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				if (layoutParams != null) {
					width = layoutParams.width;
					height = layoutParams.height;
				}

				// Layout sizes such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) fall back to the
				// laid-out size, which is 0 before the first layout.
				if (width <= 0 || height <= 0) {
					width = view.getWidth();
					height = view.getHeight();
				}
			}
			float s = context.getResources().getDisplayMetrics().density;
			// Densities above 3 are brought down to 3x; for example density 4 and width 400 give
			// 400 / 4 * 3 = 300.
			if(s > 3) {
				width = (int) (width / s * 3.0f);
				height = (int) (height / s * 3.0f);
			}
			return this;
		}
	}

	/**
	 * 根据url和显示参数生成缓存key。宽或高为0时直接使用url。
	 */
	private static String buildCacheKey(String url, int width, int height, boolean circle, ScaleType scaleType, int round) {
		// A zero width or height leaves the key as the url, so unscaled lookups hit the original
		// file.
		String filepath = url;
		if (width != 0 && height != 0) {
			// width_height_circle_schemeType
			if(scaleType == ScaleType.FIT_XY) {
				// FIT_XY keys omit the scale type; for example url "a.jpg", 100, 80, false, 0 hash
				// the text "a.jpg_100_80_false_0".
				filepath = HashUtils.md5(String.format("%s_%d_%d_%b_%d", url, width, height, circle, round));
			} else {
				// Other scale types add the enum ordinal, so the same size with a different scale
				// type gets its own entry.
				filepath = HashUtils.md5(String.format("%s_%d_%d_%b_%d_%d", url, width, height, circle, scaleType.ordinal(), round));
			}
		}
		return filepath;
	}

	/** 为某个url保存bitmap
	 * @param url
	 * @param b
	 * @param shouldCacheInHard   为true时在hardCache中记录一份。
	 * @param cacheBitmapToFile   为true时写入磁盘。
	 */
	public void cacheBitmap(String url, Bitmap b, boolean shouldCacheInHard, boolean cacheBitmapToFile, boolean cacheNoMedia, boolean cacheNoMediaWithCasting) {
		// A null bitmap is ignored, so failed loads store nothing.
		if (b != null) {
			if (shouldCacheInHard) {
				// Worker threads and the caller both write here, and the LinkedHashMap is not
				// thread-safe.
				synchronized (hardCache) {
					hardCache.put(url, b);
					DebugLog.d();
				}
			}
			if (cacheBitmapToFile) {
				AppStorage.getInstance().saveBitmap(b, url, cacheNoMedia, cacheNoMediaWithCasting);
			}
		}
	}

	/** 基于url获得按viewParams缩放后的位图
	 * @param url
	 * @param viewParams
	 * @param oriBitmap           已有的原图，可为null
	 * @param shouldCacheInDisk   为true时不读取磁盘上的原图
	 * @return
	 */
	public Bitmap resolveBitmap(String url, ViewParams viewParams, Bitmap oriBitmap, boolean shouldCacheInDisk) {
		int width = viewParams.getWidth();
		int height = viewParams.getHeight();
		boolean circle = viewParams.isCircle();
		int round = viewParams.getRound2();

		// The scaled copy is looked up under the derived key, reading disk as a scaled image.
		String filepath = buildCacheKey(url, width, height, circle, viewParams.getScaleType(), round);
		Bitmap b3 = getCachedBitmap(filepath, false, shouldCacheInDisk, true);
		if (b3 != null) {
			return b3;
		} else if (oriBitmap == null && shouldCacheInDisk) {
			return null;
		}

		// getOri true keeps the original out of hardCache; only scaled copies are kept there.
		Bitmap b = oriBitmap != null ? oriBitmap : getCachedBitmap(url, true, shouldCacheInDisk, false);
		// Without a positive size the original is returned unscaled.
		if (b != null && width > 0 && height > 0) {
			return scaleBitmap(url, width, height, circle, viewParams.getScaleType(), round, b);
		}
		return b;
	}

	@SuppressWarnings("unused")
	private Bitmap loadBitmap(String url, String urlClient, ImageView view, boolean onDisk) {

		ViewParams viewParams = new ViewParams(view).measure();
		String localUrl = urlClient == null || urlClient.length() <= 0 ? url : urlClient;
		Bitmap b = resolveBitmap(localUrl, viewParams, null, onDisk);

		return b;
	}

	private Bitmap scaleBitmap(String url, int width, int height, boolean circle, ScaleType scaleType, int round, Bitmap b) {
		Bitmap scaledBmp;
		if(scaleType == ScaleType.FIT_XY) {
			// 拉伸到目标尺寸。
			int bmpWidth = b.getWidth();
			int bmpHeight = b.getHeight();
			Matrix matrix = new Matrix();
			// Axes scale independently; for example 200x100 into 100x100 uses 0.5 horizontally and
			// 1.0 vertically.
			float scaleWidth = ((float) width) / bmpWidth;
			float scaleHeight = ((float) height) / bmpHeight;
			matrix.postScale(scaleWidth, scaleHeight);
			scaledBmp = Bitmap.createBitmap(b, 0, 0, bmpWidth, bmpHeight, matrix, true);
		} else {
			// 裁去多余。
			scaledBmp = BitmapUtil.centerCropScale(b, width, height);
		}
		if (circle) {
			// Rounds the already scaled bitmap, using its own size and the view's round value.
			scaledBmp = BitmapUtil.makeRoundedBitmap(scaledBmp, scaledBmp.getWidth(), scaledBmp.getHeight(), round);
		}

		String filepath = buildCacheKey(url, width, height, circle, scaleType, round);
		// Stored in hardCache and on disk under the derived key, so the next resolveBitmap for
		// this view size hits directly.
		cacheBitmap(filepath, scaledBmp, true, true, true, true);
		return scaledBmp;
	}

	private Bitmap getCachedBitmap(String url, boolean getOri, boolean shouldCacheInDisk, boolean isScale) {
		Bitmap oriBmp;
		Bitmap b = null;
		synchronized (hardCache) {
			// A hit is removed and put back to refresh its position.
			b = hardCache.get(url);
			if (b != null) {
				// Move element to first position, so that it is removed last.
				hardCache.remove(url);
				hardCache.put(url, b);
				DebugLog.d();
			} else {
				b = null;
			}
		}

		// Next soft reference cache
		SoftReference<Bitmap> bitmapReference = softCache.get(url);
		if (bitmapReference != null) {
			oriBmp = bitmapReference.get();
			if (oriBmp != null) {
				DebugLog.d();
			} else {
				DebugLog.d();
				// bitmap已经被释放了，所以移除引用。
				softCache.remove(url);
				oriBmp = b;
			}
		} else {
			oriBmp = b;
		}

		// Disk is read only when memory missed and shouldCacheInDisk is false; a zero-sized decode
		// counts as a miss.
		if (null == oriBmp && !shouldCacheInDisk) {
			oriBmp = AppStorage.getInstance().loadImage(url, isScale);
			if (oriBmp == null || oriBmp.getHeight() == 0 || oriBmp.getWidth() == 0) {
				oriBmp = null;
			}

			// Scaled files loaded from disk enter hardCache; originals requested with getOri do
			// not.
			if(oriBmp != null && !getOri) {
				// Add to cache for first time use.
				synchronized (hardCache) {
					hardCache.put(url, oriBmp);
				}
			}
		}

		return oriBmp;
	}

	private void schedulePurge() {
		// Removing first makes repeated calls postpone the purge rather than queue several.
		handler.removeCallbacks(purgeRunnable);
		handler.postDelayed(purgeRunnable, DELAY_BEFORE_PURGE);
	}

	/**
	 * Bound to the Looper of the thread that creates this instance, like mainHandler.
	 */
	private final Handler handler = new Handler();

	/**
	 * Runs on handler's thread after DELAY_BEFORE_PURGE and empties both memory caches.
	 */
	private final Runnable purgeRunnable = new Runnable() {
		@Override
		public void run() {
			clearCaches();
		}
	};
}
