/*
 * Plays a video as a looping series of JPEG frames drawn onto a TextureView. setSource points an
 * instance at a video and its frame folder and reloads a saved frame list from decode.txt. play
 * either starts an ExtractThread that writes frames, or starts ticking once frames exist. While
 * any instance ticks, one shared CacheTrimThread calls decodeNextFrame on each registered
 * instance. That method reads frame bytes through a shared LRU cache and posts the bitmap to the
 * handler for drawing. All instances share the weak-reference list, the cache, the active count
 * and the touch time.
 */
package com.dalvinor.momentslibrary.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.json.JSONArray;
import org.json.JSONObject;

/* 循环播放本视频的 画面帧队列 */
public final class VideoFrameCache {

	private static boolean initialized = false;

	/* 缓存的  全部实例 */
	private static final ArrayList<WeakReference<VideoFrameCache>> instances = new ArrayList<WeakReference<VideoFrameCache>>();

	/**
	 * Optional. When set, it receives decode progress and results, may replace each frame before
	 * it is saved, and holds frame changes while isActive() returns false.
	 */
	public VideoPlaybackListener listener;
	/**
	 * System.nanoTime() of the last markAccessed call. 0 means never touched, so CacheTrimThread
	 * advances frames without the 200 ms hold.
	 */
	private static long lastTouchNanos = 0;
	/**
	 * The one ticking thread, started while activeCount is positive and interrupted when the count
	 * falls to zero.
	 */
	private static CacheTrimThread timerThread = null;
	/**
	 * Keyed by videoPath + "_" + frame index. sizeOf counts bytes, so the limit is 20,971,520
	 * bytes of JPEG data across all instances.
	 */
	private static LruCache<String, byte[]> frameCache = new LruCache<String, byte[]>(20 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, byte[] value) {
			return (value).length;
		}
	};

	/* 正在播放的 实例个数 */
	private static AtomicInteger activeCount = new AtomicInteger(0);
	/* 当前 帧 */
	private int frameIndex = 0;
	/* 视频的全部帧 */
	private int frameCount;
	/* 视频的已解码帧 */
	private int frameDecoded;
	/* 在播放 */
	private boolean ticking = false;
	/* 是否准备就绪可以播放 */
	private boolean ready;
	/* 在生成 */
	private boolean extracting;
	/* 线程启动过 了 */
	private boolean extractThreadStarted;
	/**
	 * Millisecond timestamp that holds the next frame change until 500 ms have passed; 0 lets the
	 * next tick advance at once.
	 */
	private long lastFrameTime = 0;
	private Bitmap currentFrame = null;
	private ImageView imageView;
	private String videoPath;
	private String videoTag;
	private List<String> frameFiles;
	private String frameDir;

	private ExtractThread extractThread;
	private Context context;

	private VideoPlaybackListener getListener() {
		return listener;
	}

	private void setListener(VideoPlaybackListener listener) {
		this.listener = listener;
	}

	/* 实例化 */
	public VideoFrameCache(Context context) {
		this.context = context;
		synchronized (instances) {
			instances.add(new WeakReference<VideoFrameCache>(this));
		}
	}

	/* 解码进度 与 帧绘制 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Handler(Callback) binds to the Looper of the thread that constructs the instance, so
			// every case below runs there. Case 1 is progress from ExtractThread: arg1 is the
			// total, arg2 the frames done and obj the video path. It is ignored once this instance
			// has moved to another video.
			if (msg.what == 1) {
				if (videoPath.equals(msg.obj)) {
					frameCount = msg.arg1;
					frameDecoded = msg.arg2;
					if (listener != null) {
						// 60 of 240 frames reports 0.25. A total of 0 gives a non-finite float
						// rather than an exception.
						listener.onDecoding((float) frameDecoded / (float) frameCount);
					}
				}
			}
			// Case 2 carries a Bitmap from decodeNextFrame and is dropped once release has cleared
			// ready.
			if (msg.what == 2) {
				if (!ready) {
					return false;
				}
				currentFrame = (Bitmap) msg.obj;
				textureView.setVisibility(View.VISIBLE);
				if (textureView.isAvailable()) {
					Canvas canvas = textureView.lockCanvas();
					if (canvas != null) {
						Rect rt = new Rect(0, 0, currentFrame.getWidth(), currentFrame.getHeight());
						Rect targetRect = new Rect(0, 0, textureView.getWidth(), textureView.getHeight());
						// The whole bitmap is stretched to the view's full size, so the drawn
						// aspect ratio follows the view.
						canvas.drawBitmap(currentFrame, rt, targetRect, null);
						textureView.unlockCanvasAndPost(canvas);
					}
				}
			}
			// Case 3 means extraction stopped early; only the thread bookkeeping is cleared.
			if (msg.what == 3) {
				extractThreadStarted = false;
				extractThread = null;
			}
			// Case 4 is a finished extraction. Its result is used only if the bundle's video path
			// still matches, and a usable result is written to decode.txt so the next setSource
			// for this video can skip extraction.
			if (msg.what == 4) {
				extractThreadStarted = false;
				extractThread = null;
				String video = msg.getData().getString("video");
				if (videoPath.equals(video)) {
					frameCount = msg.arg1;
					frameDecoded = msg.arg2;
					frameFiles = (ArrayList<String>) msg.obj;
					extracting = false;
					ready = ((frameCount > 0) && (frameFiles.size() > 0));
					if (ready) {
						saveDecodeInfo();
					}
					if (listener != null) {
						if (ready) {
							listener.onDecodeComplete();
						} else {
							listener.onDecodeFailed();
						}
					}
				}
			}
			return false;
		}
	});
	
	
	private TextureView textureView;
	

	/* 1 初始化 */
	public final synchronized void setSource(TextureView textureView, ImageView imageView, String videoPath, String dataCachePath, String cachePath) {
		/* 是否重复 播放同一个视频 */
		if ((this.videoPath != null) && (this.videoPath.equals(videoPath))) {
			// A repeat call with the current path leaves frames and playback untouched.
			return;
		}

		/* 释放 同一视频文件的 其它实例 */
		ArrayList<WeakReference<VideoFrameCache>> aclone;
		// The list is copied under its lock so the loop can call into other instances and drop
		// cleared references without holding the lock. Every static walk below uses the same
		// pattern.
		synchronized (instances) {
			aclone = (ArrayList<WeakReference<VideoFrameCache>>) instances.clone();
		}
		for (int i = aclone.size() - 1; i >= 0; i--) {
			WeakReference<VideoFrameCache> aret = aclone.get(i);
			if (aret == null) {
				synchronized (instances) {
					instances.remove(aret);
				}
				continue;
			}
			VideoFrameCache otherInstance = aret.get();
			if (otherInstance == null) {
				synchronized (instances) {
					instances.remove(aret);
				}
				continue;
			}
			if ((otherInstance.videoPath != null) && (otherInstance.videoPath.equals(videoPath))) {
				// Another instance showing the same video is reset, so the two do not both play
				// from this frame folder and its cache keys.
				otherInstance.release();
			}
		}

		/* 释放掉 之前 播放过 的 视频*/
		release();

		// release has already reset videoPath. A running ExtractThread for the old video sees the
		// mismatch and stops.
		this.videoPath = videoPath;
		this.videoTag = dataCachePath;

		String baseName = baseName(videoPath);
		// For "/sdcard/a/clip.mp4" and cachePath "/cache" the folder is "/cache/clip".
		this.frameDir = cachePath + "/" + baseName;

		this.imageView = imageView;
		this.textureView = textureView;
		File frameDirFile = new File(this.frameDir);
		// A plain file at this path would block mkdirs, so it is removed first.
		if (frameDirFile.isFile()) {
			frameDirFile.delete();
		}
		if (!frameDirFile.exists()) {
			frameDirFile.mkdirs();
		}

		/* 尝试 获取信息 */
		loadDecodeInfo();
	}

	/* 重置 单个实例的 状态并停止播放 */
	private synchronized void release() {
		// A thread still working on this same path is not interrupted here; it stops on its own
		// once it sees videoPath reset below.
		if (extractThreadStarted) {
			if ((extractThread != null) && (!videoPath.equals(extractThread.videoPath))) {
				extractThread.interrupt();
			}
		}
		ready = false;
		extracting = false;
		frameCount = 0;
		frameDecoded = 0;
		videoPath = "";
		videoTag = "";
		frameFiles = null;
		frameIndex = 0;
		// stopTicking only decrements activeCount if this instance was ticking.
		stopTicking();
	}

	/* 清楚缓存的内存 帧 */
	private static void clearCache() {
		frameCache.evictAll();
	}

	/* 恢复暂停 */
	private void resumePlayback() {
		startTicking();
	}

	/* 暂停播放 */
	private void pausePlayback() {
		stopTicking();
	}

	/* 记录触碰时间, 暂不切换帧 */
	public static void markAccessed() {
		// Only the time is stamped here; CacheTrimThread reads it and skips frame changes for 200
		// ms afterwards.
		lastTouchNanos = System.nanoTime();
		ArrayList<WeakReference<VideoFrameCache>> aclone;
		synchronized (instances) {
			aclone = (ArrayList<WeakReference<VideoFrameCache>>) instances.clone();
		}
		for (int i = aclone.size() - 1; i >= 0; i--) {
			WeakReference<VideoFrameCache> ref = aclone.get(i);
			if (ref == null) {
				synchronized (instances) {
					instances.remove(ref);
				}
				continue;
			}
			VideoFrameCache instance = ref.get();
			if (instance == null) {
				synchronized (instances) {
					instances.remove(ref);
				}
				continue;
			}
			// Instances whose listener is inactive get lastFrameTime refreshed, which restarts the
			// 500 ms hold in decodeNextFrame.
			if ((instance.listener != null) && (!instance.listener.isActive())) {
				instance.lastFrameTime = System.currentTimeMillis();
			}
		}
	}

	/* 清理WeakReference缓存 */
	public static void purgeReleasedRefs() {
		ArrayList<WeakReference<VideoFrameCache>> aclone;
		synchronized (instances) {
			aclone = (ArrayList<WeakReference<VideoFrameCache>>) instances.clone();
		}
		for (int i = aclone.size() - 1; i >= 0; i--) {
			WeakReference<VideoFrameCache> aret = aclone.get(i);
			if (aret == null) {
				synchronized (instances) {
					instances.remove(aret);
				}
				continue;
			}
			VideoFrameCache instance = aret.get();
			if (instance == null) {
				synchronized (instances) {
					instances.remove(aret);
				}
			}
		}
	}

	/* 释放字节数组资源 */
	public static void trimCache() {
		ArrayList<WeakReference<VideoFrameCache>> aclone;
		synchronized (instances) {
			aclone = (ArrayList<WeakReference<VideoFrameCache>>) instances.clone();
		}
		for (int i = aclone.size() - 1; i >= 0; i--) {
			WeakReference<VideoFrameCache> aret = aclone.get(i);
			if (aret == null) {
				synchronized (instances) {
					instances.remove(aret);
				}
				continue;
			}
			VideoFrameCache instance = aret.get();
			if (instance == null) {
				synchronized (instances) {
					instances.remove(aret);
				}
				continue;
			}
			// The cache is shared, so the first live instance found empties all of it. With no
			// live instances, nothing is evicted.
			clearCache();
		}
	}

	/* 继续定时器 */
	public static void startTickingAll() {
		ArrayList<WeakReference<VideoFrameCache>> aclone;
		synchronized (instances) {
			aclone = (ArrayList<WeakReference<VideoFrameCache>>) instances.clone();
		}
		for (int i = aclone.size() - 1; i >= 0; i--) {
			WeakReference<VideoFrameCache> ref = aclone.get(i);
			if (ref == null) {
				synchronized (instances) {
					instances.remove(ref);
				}
				continue;
			}
			VideoFrameCache instance = ref.get();
			if (instance == null) {
				synchronized (instances) {
					instances.remove(ref);
				}
				continue;
			}
			// startTicking ignores instances that are not ready or are already ticking.
			instance.startTicking();
		}
	}

	/* 停止定时器 */
	public static void stopTickingAll() {
		ArrayList<WeakReference<VideoFrameCache>> aclone;
		synchronized (instances) {
			aclone = (ArrayList<WeakReference<VideoFrameCache>>) instances.clone();
		}
		for (int i = aclone.size() - 1; i >= 0; i--) {
			WeakReference<VideoFrameCache> aret = aclone.get(i);
			if (aret == null) {
				synchronized (instances) {
					instances.remove(aret);
				}
				continue;
			}
			VideoFrameCache instance = aret.get();
			if (instance == null) {
				synchronized (instances) {
					instances.remove(aret);
				}
				continue;
			}
			instance.stopTicking();
		}
	}

	public static void clearAll() {
		clearCache();
		synchronized (instances) {
			// Forgets every instance without calling release, then forces the count to zero so
			// updateTimerThread interrupts the ticking thread.
			instances.clear();
		}
		lastTouchNanos = 0;
		activeCount.set(0);
		updateTimerThread();
	}

	private static void reserved() {
	}

	private static void putFrame(String frameKey, byte[] frameBytes) {
		frameCache.put(frameKey,frameBytes);
	}

	private static byte[] getFrame(String frameKey) {
		return frameCache.get(frameKey);
	}

	/* 更新定时器线程 */
	private static void updateTimerThread() {
		// A count of zero or less stops and drops the thread and clamps the count at 0. A positive
		// count starts a new thread only when none is held.
		if (activeCount.get() <= 0) {
			if (timerThread != null) {
				timerThread.interrupt();
				timerThread = null;
			}
			activeCount.set(0);
		} else {
			if (timerThread == null) {
				timerThread = new CacheTrimThread();
				timerThread.setPriority(Thread.NORM_PRIORITY);
				timerThread.start();
			}
		}
	}



	/* 停止播放 */
	private void stopTicking() {
		if (!ticking) {
			return;
		}
		// The ticking flag guards the counter, so a repeated stop or start does not change
		// activeCount twice.
		ticking = false;
		activeCount.decrementAndGet();
		updateTimerThread();
	}

	/* 开始播放 */
	private void startTicking() {
		if (!ready) {
			return;
		}
		if (ticking) {
			return;
		}
		ticking = true;
		// Stamping the start time makes the first frame change wait 500 ms in decodeNextFrame.
		lastFrameTime = System.currentTimeMillis();
		activeCount.incrementAndGet();
		updateTimerThread();
	}

	private static String baseName(String aFileName) {
		// Takes the text after the last slash and drops the extension only when its dot follows
		// that slash. "/a/clip.mp4" gives "clip" and "/a.b/clip" gives "clip". A name without a
		// slash is returned whole, extension included.
		int slashIndex = aFileName.lastIndexOf("/");
		int dotIndex = aFileName.lastIndexOf(".");
		if (slashIndex != -1 && dotIndex != -1) {
			if (dotIndex > slashIndex) {
				return aFileName.substring(slashIndex + 1, dotIndex);
			}
			return aFileName.substring(slashIndex + 1);
		}
		return aFileName;
	}

	private static void writeText(String fname, String st) throws Exception {
		// Both text helpers add ".txt" when it is missing, so "decode.txt" is used as given.
		if (!fname.endsWith(".txt")) {
			fname += ".txt";
		}
		File localFile = new File(fname);
		if (localFile.exists()) {
			localFile.delete();
		}
		FileOutputStream localFileOutputStream = new FileOutputStream(localFile);
		// getBytes here and toString in readText both use the platform default charset, so the
		// JSON reads back as written on the same device.
		localFileOutputStream.write(st.getBytes());
		localFileOutputStream.close();
	}

	private static String readText(String fname) throws Exception {
		if (!fname.endsWith(".txt")) {
			fname += ".txt";
		}
		FileInputStream localFileInputStream = new FileInputStream(new File(fname));
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		byte[] arrayOfByte = new byte[1024];
		while (true) {
			int i = localFileInputStream.read(arrayOfByte);
			if (i == -1) {
				break;
			}
			localByteArrayOutputStream.write(arrayOfByte, 0, i);
		}
		localFileInputStream.close();
		localByteArrayOutputStream.close();
		return localByteArrayOutputStream.toString();
	}

	/* 读取字节数据 */
	private static byte[] readFileBytes(File paramFile) throws IOException {
		RandomAccessFile localRandomAccessFile = new RandomAccessFile(paramFile, "r");
		try {
			long l = localRandomAccessFile.length();
			int i = (int) l;
			// A length that does not fit in an int, such as 3,000,000,000 bytes, changes when cast
			// and is rejected before any array is allocated.
			if (i != l) {
				throw new IOException("File size >= 2 GB");
			}
			byte[] arrayOfByte = new byte[i];
			localRandomAccessFile.readFully(arrayOfByte);
			return arrayOfByte;
		} finally {
			localRandomAccessFile.close();
		}
	}

	/* 字节流 转换成图片 */
	private synchronized void decodeNextFrame() {
		try {
			// Runs on CacheTrimThread and shares this instance's lock with setSource and release.
			if (!ready) {
				return;
			}
			// While the listener is inactive, the hold is renewed on every tick, so frames stay
			// put until 500 ms after it turns active.
			if ((listener != null) && (!listener.isActive())) {
				lastFrameTime = System.currentTimeMillis();
				return;
			}
			if ((lastFrameTime > 0) && (Math.abs(System.currentTimeMillis() - lastFrameTime) < 500)) {
				return;
			}
			// Clearing the stamp lets later ticks advance on every pass until startTicking or an
			// inactive listener sets it again.
			lastFrameTime = 0;
			
			byte[] arrayOfByte = null;
			String frameKey = videoPath + "_" + frameIndex;
			
			// On a miss, the JPEG file is read and its bytes are kept for the next loop through
			// the video.
			arrayOfByte = frameCache.get(frameKey);
			if (arrayOfByte == null) {
				arrayOfByte = readFileBytes(new File(frameFiles.get(frameIndex)));
			    frameKey = videoPath + "_" + frameIndex;
			    frameCache.put(frameKey,arrayOfByte);
			  }

			Bitmap currentFrame = (arrayOfByte != null) ? BitmapFactory.decodeByteArray(arrayOfByte, 0, arrayOfByte.length) : null;
			if (currentFrame != null) {
				// The bitmap is handed to the handler so drawing happens on its Looper thread
				// rather than on this one.
				Message localMessage = handler.obtainMessage(2, 0, 0, currentFrame);
				handler.sendMessage(localMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The index is set to 0 and then advanced below, so the next tick reads index 1.
			frameIndex = 0;
		}
		frameIndex += 1;
		// With 240 frame files, index 239 advances to 240 and wraps to 0, which makes playback
		// loop.
		if ((frameFiles == null) || (frameIndex >= frameFiles.size())) {
			frameIndex = 0;
		}
	}

	/* 外调 播放 */
	public final void play() {
		// Until frames exist, play only starts extraction and returns. After case 4 sets ready,
		// play must be called again to start ticking.
		if (!ready) {
			if ((!extracting) && (videoPath != null)) {
				extracting = true;
				if (extractThreadStarted) {
					if ((extractThread != null) && (!videoPath.equals(extractThread.videoPath))) {
						extractThread.interrupt();
					}
				}
				extractThreadStarted = true;
				extractThread = new ExtractThread();
				extractThread.start();
			}
			return;
		}
		if (isReady()) {
			startTicking();
		}
	}
	
	/* 重置帧顺序 */
	private void rewind() {
		frameIndex = 0;
		stopTicking();
	}

	/* 外调 是否准备就绪可以播放 */
	public final boolean isReady() {
		// Stricter than ready alone: it also needs at least one decoded frame and a non-empty file
		// list.
		return ready && (frameCount > 0) && (frameDecoded > 0) && (frameFiles != null) && (frameFiles.size() > 0);
	}

	/* 生成图片帧 */
	private void startExtraction() {
		// Same start logic as the first branch of play, without the ready check.
		if (extracting) {
			return;
		}
		if (videoPath == null) {
			return;
		}
		extracting = true;
		if (extractThreadStarted) {
			if ((extractThread != null) && (!videoPath.equals(extractThread.videoPath))) {
				extractThread.interrupt();
			}
		}
		extractThreadStarted = true;
		extractThread = new ExtractThread();
		extractThread.start();
	}

    /* 获取 所有图片帧路径 */
	private void loadDecodeInfo() {
		// A missing or malformed decode.txt ends in the catch with ready false, which leaves
		// extraction to play.
		ready = false;
		try {
			String st = readText(frameDir + "/decode.txt");
			JSONObject localJSONObject = new JSONObject(st);
			frameCount = localJSONObject.getInt("frameCount");
			frameDecoded = localJSONObject.getInt("frameDecoded");
			frameFiles = new ArrayList<String>(frameCount);
			JSONArray localJSONArray = localJSONObject.getJSONArray("files");
			for (int i = 0; i < localJSONArray.length(); i += 1) {
				frameFiles.add(localJSONArray.getString(i));
			}
			ready = ((frameCount > 0) && (frameFiles.size() > 0));
		} catch (Exception localException) {
			return;
		}
	}

	/* 保存 图片帧路径 */
	private void saveDecodeInfo() {
		// Writes the same keys that loadDecodeInfo reads: frameCount, frameDecoded and files.
		JSONObject localJSONObject = new JSONObject();
		try {
			localJSONObject.put("frameCount", frameCount);
			localJSONObject.put("frameDecoded", frameDecoded);
			JSONArray localJSONArray = new JSONArray();
			for (String str : frameFiles) {
				localJSONArray.put(str);
			}
			localJSONObject.put("files", localJSONArray);
			writeText(frameDir + "/decode.txt", localJSONObject.toString());
		} catch (Exception localException) {
			localException.printStackTrace();
			return;
		}
	}

	private void saveFrame(Bitmap bitmap, String imageFullPath) {
		if (listener != null) {
			// The listener may return a different bitmap, and that one is the one compressed.
			bitmap = listener.processFrame(bitmap);
		}
		File file = new File(imageFullPath);
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			try {
				// JPEG at quality 70. A write failure is only printed, and the caller still
				// records the path.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
				fileOutputStream.flush();
			} finally {
				fileOutputStream.close();
			}
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		}
	}

    /**
     * Extracts frames for one video in the background. It copies videoPath and frameDir when
     * created and stops once it is interrupted or the outer path differs. It reports back only
     * through handler messages 1 (progress), 3 (stopped) and 4 (finished).
     */
    private final class ExtractThread extends Thread {
       int frameTotal; //视频的全部帧数
       int frameDone; //已处理的帧数
       public final String videoPath; //视频文件的绝对路径
       final String frameDir; //视频文件的帧图片文件夹
       final ArrayList<String> framePaths; //所有图片的全部路径名
       private final AndroidFrameConverter converter;

       private ExtractThread() {
         this.videoPath = VideoFrameCache.this.videoPath;
         this.frameDir = VideoFrameCache.this.frameDir;
         this.framePaths = new ArrayList<String>(100);
         this.converter = new AndroidFrameConverter();
       }

       @Override
       public final void run() {
          boolean hasError;
          this.frameDone = 0;

          try {
             this.frameDone = 0;
             FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(this.videoPath);
             // A grab error leaves this block through break grabFrames with hasError set, after
             // the finally has released the grabber, and continues to the retriever path.
             grabFrames: {
                try {
                   grabber.start();
                   // This count becomes frameCount in case 4.
                   this.frameTotal = grabber.getLengthInFrames();
                   int savedIndex = 0;

                   for (int index = 0; index < this.frameTotal; ++index) {
                      if (interrupted() || !this.videoPath.equals(VideoFrameCache.this.videoPath)) {
                         VideoFrameCache.this.handler.sendEmptyMessage(3);
                         return;
                      }
                      Frame frame;
                      try {
                         frame = grabber.grab();
                      } catch (FrameGrabber.Exception e) {
                         e.printStackTrace();
                         hasError = true;
                         break grabFrames;
                      }
                      if (frame != null) {
                         // savedIndex counts only converted frames, so file names stay consecutive
                         // when a conversion fails.
                         String name = (new StringBuilder()).append(this.frameDir).append("/").append(savedIndex).append(".jpg").toString();
                         Bitmap bitmap = this.converter.convert(frame);
                         if (bitmap == null) {
                            // A failed conversion also skips the progress update for this frame.
                            continue;
                         }
                         VideoFrameCache.this.saveFrame(bitmap, name);
                         this.framePaths.add(name);
                         ++savedIndex;
                      }
                      // interrupted() is the static test that also clears the flag, so each
                      // interrupt is seen by one check only.
                      if (interrupted()) {
                         VideoFrameCache.this.handler.sendEmptyMessage(3);
                         return;
                      }
                      ++this.frameDone;
                      Message msg = VideoFrameCache.this.handler.obtainMessage(1, this.frameTotal, this.frameDone, this.videoPath);
                      VideoFrameCache.this.handler.sendMessage(msg);
                   }
                   hasError = false;
                } finally {
                   grabber.release();
                }
             }
          } catch (Exception e) {
             e.printStackTrace();
             hasError = true;
          }

          /* FFmpeg 失败时 改用 MediaMetadataRetriever 按时间取帧 */
          if (hasError) {
             // Partial FFmpeg output is discarded, and the retriever rewrites frames starting from
             // 0.jpg.
             this.frameDone = 0;
             this.framePaths.clear();
             MediaMetadataRetriever retriever = null;
             try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(this.videoPath);
                MediaPlayer mediaPlayer = MediaPlayer.create(VideoFrameCache.this.context, Uri.parse(this.videoPath));
                // getDuration is in milliseconds; multiplying by 1000L gives the microseconds that
                // getFrameAtTime expects.
                long durationUs = mediaPlayer.getDuration() * 1000L;
                mediaPlayer.release();
                // Counts one frame per 41666 µs. A 10,000 ms clip gives durationUs 10,000,000 and
                // frameTotal 240.
                this.frameTotal = (int) (durationUs / 41666L);
                int fallbackIndex = 0;
                // Sampling starts one step in and runs while the time stays within the duration.
                // 10,000,000 µs gives 240 samples, the last at 9,999,840 µs.
                long currentTimeUs = 41666L;

                while (currentTimeUs <= durationUs) {
                   if (interrupted() || !this.videoPath.equals(VideoFrameCache.this.videoPath)) {
                      VideoFrameCache.this.handler.sendEmptyMessage(3);
                      return;
                   }

                   // The frame nearest the time rather than the nearest sync frame.
                   Bitmap bitmap = retriever.getFrameAtTime(currentTimeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                   currentTimeUs += 41666L;
                   if (bitmap == null) {
                      // The first null frame ends sampling, which can leave frameDone below
                      // frameTotal.
                      break;
                   }

                   String fname = (new StringBuilder()).append(this.frameDir).append("/").append(fallbackIndex).append(".jpg").toString();
                   VideoFrameCache.this.saveFrame(bitmap, fname);
                   bitmap.recycle();
                   ++fallbackIndex;
                   this.framePaths.add(fname);
                   ++this.frameDone;
                   Message msg = VideoFrameCache.this.handler.obtainMessage(1, this.frameTotal, this.frameDone, this.videoPath);
                   VideoFrameCache.this.handler.sendMessage(msg);
                   if (interrupted()) {
                      VideoFrameCache.this.handler.sendEmptyMessage(3);
                      return;
                   }
                }

             } catch (Exception e) {
                e.printStackTrace();
             } finally {
                if (retriever != null) {
                   try {
                      retriever.release();
                   } catch (IOException e) {
                      e.printStackTrace();
                   }
                }
             }
         }

          // An interrupt that arrives after the loops reports case 3. Otherwise case 4 carries the
          // totals and paths, even after a failed fallback.
          if (interrupted()) {
             VideoFrameCache.this.handler.sendEmptyMessage(3);
          } else {
             Message msg = VideoFrameCache.this.handler.obtainMessage(4, this.frameTotal, this.frameDone, this.framePaths);
             Bundle data = new Bundle();
             data.putString("video", this.videoPath);
             msg.setData(data);
             VideoFrameCache.this.handler.sendMessage(msg);
          }
       }
    }

	/**
	 * Ticks every registered instance. It sleeps, calls decodeNextFrame on each live instance
	 * unless a touch happened within 200 ms, then shortens the next sleep by the time the pass
	 * took. An interrupt during sleep ends the thread, and updateTimerThread sends one when no
	 * instance is ticking.
	 */
	public static final class CacheTrimThread extends Thread {

		@Override
		public final void run() {
			long sleepMs = 83L;
			while (!interrupted()) {
				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException exception) {
					return;
				}

				long startTime = System.nanoTime();
				ArrayList<WeakReference<VideoFrameCache>> aclone;
				synchronized (instances) {
					aclone = (ArrayList<WeakReference<VideoFrameCache>>) VideoFrameCache.instances.clone();
				}
				
				for (int i = aclone.size() - 1; i >= 0; i--) {
					WeakReference<VideoFrameCache> aret = aclone.get(i);
					if (aret == null) {
						synchronized (instances) {
							instances.remove(aret);
						}
						continue;
					}
					
					VideoFrameCache instance = aret.get();
					if (instance == null) {
						synchronized (instances) {
							instances.remove(aret);
						}
						continue;
					}
					
					/* 触碰后 200ms 内不切换帧 */
					if ((VideoFrameCache.lastTouchNanos <= 0L)
							|| ((System.nanoTime() - VideoFrameCache.lastTouchNanos) / 1000000L >= 200L)) {
						// Instances are visited whether or not they are ticking. decodeNextFrame
						// checks ready, the listener and the 500 ms hold, but not the ticking
						// flag.
						instance.decodeNextFrame();
					}
				}
				
				/* 目标约 83ms 一帧, 间隔不少于 80ms */
				sleepMs = 83L - (System.nanoTime() - startTime) / 1000000L;
				// A 10 ms pass gives 73, which is raised to 80; a 2 ms pass gives 81.
				if (sleepMs < 80L) {
					sleepMs = 80L;
				}
			}
		}

	}

}
