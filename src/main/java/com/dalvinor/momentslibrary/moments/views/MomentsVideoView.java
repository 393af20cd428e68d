/*
 * Shows a video attachment as a cover image plus a TextureView that VideoFrameCache fills with
 * decoded frames, and two round progress rings. setVideo loads the cover, paints it onto the
 * texture, points the shared player at the video and frame files, and starts playback if the
 * player is ready. A click opens VideoPlayerActivity when the player is ready; otherwise it
 * downloads the file through FileDownloader, joining any running task for the same key. After a
 * download, the player is set up again. videoCallback then moves the download ring through
 * decoding, starts playback on completion, and falls back to the activity on failure if playback
 * was requested. The surface listener methods keep surfaceReady and frameReady current.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.moments.store.ApiHelper;
import com.dalvinor.momentslibrary.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.FileDownloader;
import com.dalvinor.momentslibrary.utils.FileManager;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Logger2;
import com.dalvinor.momentslibrary.utils.Md5Utils;
import com.beltatra.utils.views.RoundProgressBar;
import com.dalvinor.momentslibrary.video.VideoFrameCache;
import com.dalvinor.momentslibrary.video.VideoPlaybackListener;
import com.dalvinor.momentslibrary.video.VideoPlayerActivity;

public class MomentsVideoView extends RelativeLayout implements TextureView.SurfaceTextureListener {
    private TextureView videoTexture;
    private ImageView coverImage;
    private RoundProgressBar borderProgress;
    /**
     * The scale of this ring changes by phase: 0 of 1 while a download URL is fetched, 50 of 100
     * after the download, and a 200-point scale during decoding once downloadDone is set.
     */
    RoundProgressBar downloadProgress;
    FrameLayout progressLayout;

	/**
	 * surfaceReady follows texture availability and destruction. frameReady is set on each texture
	 * update and cleared when the texture is destroyed or isActive returns false.
	 */
	private boolean surfaceReady, frameReady;
    /**
     * The shown code only ever sets this to true, after a successful download. From then on,
     * decoding progress fills the upper half of a 200-point ring.
     */
    boolean downloadDone;
    VideoFrameCache videoPlayer;
    VideoAttachment video;
    private ItemEventListener listItemEvent;
    private String currentUrl;

    public String getCurrentUrl() {
		return (currentUrl==null) ? (currentUrl = "") : currentUrl;
	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	/**
	 * The border ring is a white 1 dp circle with max 100. The download ring draws white progress
	 * on a transparent 3 dp circle.
	 */
	public MomentsVideoView(Context context) {
        super(context);
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_moments_attachment_video, this, true);
        coverImage = (ImageView) findViewById(R.id.image_view_video);
        videoTexture = (TextureView) findViewById(R.id.texture_view_video);
        videoTexture.setSurfaceTextureListener(this);
        borderProgress = (RoundProgressBar) findViewById(R.id.progress_border);
        downloadProgress = (RoundProgressBar) findViewById(R.id.progress_downloading);
        
        borderProgress.setTextIsDisplayable(false);
        downloadProgress.setTextIsDisplayable(false);
        borderProgress.setCircleColor(0xFFFFFFFF);
        downloadProgress.setCircleProgressColor(0xFFFFFFFF);
        downloadProgress.setCircleColor(0x00000000);
        
        borderProgress.setProgress(0);
        borderProgress.setMax(100);
        borderProgress.setRoundWidth(DisplayUtils.dpToPx(getContext(), 1f));
        
        downloadProgress.setProgress(0);
        downloadProgress.setRoundWidth(DisplayUtils.dpToPx(getContext(), 3f));
        progressLayout = (FrameLayout) findViewById(R.id.frameLayout);
        

        // A ready player opens the full-screen activity on the local file; otherwise the click
        // starts or joins a download.
        this.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (isPlaying()) {
                    VideoPlayerActivity.startPlayback(getContext(), video.getVideoFile().getAbsolutePath());
                } else {
                    downloadVideo();
                }
            }
        });
    }

    /**
     * The cover bitmap is scaled to the full texture size; with no bitmap cover, the texture is
     * cleared to transparent. lockCanvas may return null, and then nothing is drawn.
     */
    private void drawCover() {
        Bitmap bitmapCover = null;
        Drawable coverImageDrawable = coverImage.getDrawable();
        if (coverImageDrawable != null && (coverImageDrawable instanceof BitmapDrawable)) {
        	bitmapCover = ((BitmapDrawable) coverImageDrawable).getBitmap();
        }
        if (bitmapCover != null) {
            Canvas tc = videoTexture.lockCanvas();
            if (tc != null) {
                tc.drawBitmap(bitmapCover, new Rect(0, 0, bitmapCover.getWidth(), bitmapCover.getHeight()), new Rect(0, 0, videoTexture.getWidth(), videoTexture.getHeight()), null);
                videoTexture.unlockCanvasAndPost(tc);
            }
        } else {
            Paint clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            Canvas tc = videoTexture.lockCanvas();
            if (tc != null) {
                tc.drawPaint(clearPaint);
                videoTexture.unlockCanvasAndPost(tc);
            }
        }
    }

    public void setVideo(VideoAttachment v) {
        // The check is by reference, so a different object with the same data still rebinds. v
        // must not be null.
        if (video == v) return;
        this.video = v;
        
        if (video.getCoverId() != null && video.getCoverId().length() > 0) {
        	String cUrl = ApiHelper.getInstance().getDownloadUrl(video.getCoverId());
        	 // The cover is only reloaded when its download URL differs from the one already
        	 // requested.
        	 if (!getCurrentUrl().equals(cUrl)) {
        		ImageLoader.cancelLoad(coverImage);
        		coverImage.setImageResource(android.R.color.transparent);
        		setCurrentUrl(cUrl);
        		ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
        		ImageLoader.getInstance().displayImage(cUrl, Md5Utils.md5(v.getCoverId()), coverImage, true);
        	 }
        }else{

        	ImageLoader.cancelLoad(coverImage);
        	coverImage.setImageResource(android.R.color.transparent);
        	setCurrentUrl("");
        }
        // The texture is hidden, then painted with the cover or cleared, so it holds no frame from
        // the previous video.
        videoTexture.setVisibility(View.INVISIBLE);

        drawCover();

        // One VideoFrameCache is created per view and reused for later videos; setupPlayer points
        // it at the new files.
        if (videoPlayer == null) {
            videoPlayer = new VideoFrameCache(getContext());
        }
        setupPlayer(v);

        if (!video.getVideoFile().exists()) {
            downloadProgress.setMax(100);
            downloadProgress.setProgress(0);
        } 
        if ((videoPlayer != null) && videoPlayer.isReady()) {
        	startPlayback();
        }
    }
    
    /**
     * Frames are cached under the app's cache directory in "/Videos". The progress layout is
     * hidden only when the player reports ready.
     */
    public void setupPlayer(VideoAttachment v) {
    	videoPlayer.setSource(videoTexture, 
                coverImage, 
                v.getVideoFile().getAbsolutePath(), 
                v.getFrameFile().getAbsolutePath(),
                FileManager.getInstance().mContext.getCacheDir().getPath() + "/Videos");
        videoPlayer.listener = videoCallback;
        progressLayout.setVisibility(videoPlayer.isReady() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * This is set by a click and cleared when decoding completes or fails. When decoding fails
     * while it is set, the activity opens instead.
     */
    boolean playWhenReady = false;
    final void startPlayback() {
        if (videoPlayer != null) {
            videoPlayer.play();
        }
    }

    private boolean isPlaying() {
        return videoPlayer != null && videoPlayer.isReady();
    }

    private void downloadVideo() {
        playWhenReady = true;
        if (!video.getVideoFile().exists()) {
            progressLayout.setVisibility(View.VISIBLE);
            // The attachment is captured so each callback can compare it with the video bound now
            // and ignore results for one that was replaced.
            final VideoAttachment attachment = video;
            Logger2.rotate();
            final FileDownloader.DownloadCallback callback = new FileDownloader.DownloadCallback() {

                @Override
                public void onSuccess() {
                    if (!attachment.id.equals(video.id)) return;
                    if (!attachment.getVideoFile().exists()) return;

                    setupPlayer(attachment);
                    downloadProgress.setMax(100);
                    // Half the ring marks the finished download; decoding then fills it from 100
                    // to 200 of 200.
                    downloadProgress.setProgress(50);
                    downloadDone = true;
                    
                   if (videoPlayer != null) {
                       startPlayback();
                   }
                }


                @Override
                public boolean onFailure() {
                    if (!attachment.id.equals(video.id)) return true;
                    if (attachment.getVideoFile().exists()) return true;
                    // The toast shows only while this view still holds the attachment and its file
                    // is missing. Every path returns true.
                    Toast.makeText(getContext(), getContext().getString(R.string.cannot_download_video_file), Toast.LENGTH_SHORT).show();
                    return true;
                }

                @Override
                public String getUrl() {
                    // Resets the ring to 0 of 1 each time the downloader asks for the URL.
                    downloadProgress.setMax(1);
                    downloadProgress.setProgress(0);
                    return ApiHelper.getInstance().getDownloadUrl(attachment.id);
                }
                
                
            };

            FileDownloader downloader = FileDownloader.getInstance();
            String fileId = attachment.id;
            String fileName = attachment.getFileName();
            FileDownloader.CacheFileType fileType = FileDownloader.CacheFileType.VIDEO;
            // A cached file calls onSuccess at once, on the calling thread.
            if (FileDownloader.isCached(fileName, fileType)) {
                callback.onSuccess();
                return;
            }
            // join a running download of the same file instead of starting another one
            String key = fileId + fileName;
            if (downloader.tasks.containsKey(key)) {
                downloader.tasks.get(key).callbacks.add(callback);
                return;
            }
            // The task is registered under its key before it starts, so clicks that arrive while
            // it runs add callbacks to it.
            FileDownloader.DownloadTask task = downloader.new DownloadTask();
            task.key = key;
            task.path = fileId;
            task.name = fileName;
            task.type = fileType;
            task.callbacks.add(callback);
            downloader.tasks.put(key, task);
            task.start();
        } else {
            startPlayback();
        }
    }

    private VideoPlaybackListener videoCallback = new VideoPlaybackListener() {
        @Override
        public void onDecodeStart() {
        }

        @Override
        public void onDecoding(float percent) {
            // percent in 0..1 becomes 0..100. For 0.4 after a download, the ring shows 140 of 200;
            // before a download it shows 40 of 100.
            final int progress = (int) (100f * percent);
            Logger2.rotate();
            if (downloadDone) {
                 downloadProgress.setMax(200);
                 downloadProgress.setProgress(100 + progress); 
            } else {
            	downloadProgress.setMax(100);
            	downloadProgress.setProgress(progress);
            }
            
        }

        @Override
        public void onDecodeStop() {
        }

        @Override
        public void onDecodeComplete() {
            // Playback starts, the ring resets to 0 of 100, and the progress layout hides.
            playWhenReady = false;
            startPlayback();
            downloadProgress.setMax(100);
            downloadProgress.setProgress(0);
            progressLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onDecodeFailed() {
            // The progress layout stays visible. If the user had asked to play, the file opens in
            // the activity, and the flag is cleared either way.
            downloadProgress.setMax(100);
            downloadProgress.setProgress(0);
            progressLayout.setVisibility(View.VISIBLE);
            if (playWhenReady) {
                VideoPlayerActivity.startPlayback(getContext(), video.getVideoFile().getAbsolutePath());
            }
            playWhenReady = false;
        }

        @Override
        public boolean isActive() {
        	// With no listener the player is always active; otherwise the listener's onLongClick
        	// decides. An inactive answer also clears frameReady.
        	boolean b = false;
        	if (listItemEvent != null) {
	        	b = listItemEvent.onLongClick();
	        } else {
	        	b = true;
	        }
	        if (!b && frameReady) {
	        	frameReady = false;
	        }
	        return b;
        }

        @Override
        public Bitmap processFrame(Bitmap input) {
            // Frames pass through unchanged.
            return input;
        }
    };

    public ItemEventListener getOnListItemEvent() {
    	return listItemEvent;
    }
    
    public void setOnListItemEvent(ItemEventListener l) {
    	listItemEvent = l;
    }

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		Logger2.rotate();
		surfaceReady = true;
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Logger2.rotate();
		 surfaceReady = false;
		 frameReady = false;
		// Returning true tells TextureView to release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		Logger2.rotate();
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Called each time a new frame reaches the texture.
		frameReady = true;
	}
}
