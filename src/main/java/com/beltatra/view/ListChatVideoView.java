/*
 * Displays a video chat message as a rounded cover image, a TextureView that receives decoded
 * frames, a mask chosen by direction, and two progress rings: a border ring and one for download
 * and decode progress. setMessage binds a message, paints its cover onto the texture, creates the
 * VideoFrameCache on first use and starts decoding; loadVideo fetches the file through
 * FileDownloader when it is absent. Download callbacks and the decode listener share one progress
 * ring and the loading overlay, and download callbacks for a message no longer bound are dropped
 * by comparing message ids. The MediaPlayer path is gated by useMediaPlayer, which the constructor
 * sets to false, so frames come from the VideoFrameCache.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.Message2;
import com.beltatra.session.LoginInformation;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.FileDownloader;
import com.beltatra.utils.views.RoundProgressBar;
import com.dalvinor.momentslibrary.video.VideoFrameCache;
import com.dalvinor.momentslibrary.video.VideoPlaybackListener;
import com.dalvinor.momentslibrary.video.VideoPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ListChatVideoView extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {

	private CircleImageView imageView;
	private TextureView textureView;
	private ImageView maskView;
	private RoundProgressBar borderProgress;
	private RoundProgressBar downloadProgress;
	private FrameLayout loadingLayout;

	private Message2 message;
	private final String className = this.getClass().getName();

	IMClientApplication app;

	private MediaPlayer mediaPlayer;
	public VideoFrameCache player;
	private boolean useMediaPlayer;
	private Surface surface;
	private boolean surfaceReady;
	/**
	 * Set when the texture receives a frame, and cleared when the surface is destroyed or when
	 * isActive finds the view unbound.
	 */
	private boolean frameUpdated;
	/**
	 * Set by loadVideo. If decoding then fails, the file is opened in VideoPlayerActivity instead;
	 * the flag is cleared on every rebind, failure and completion.
	 */
	private boolean playWhenReady = false;
	/**
	 * True once this view has finished downloading the bound file, which switches onDecoding to
	 * the two-half progress scale.
	 */
	private boolean downloaded;
	
	/**
	 * Tag of the mask drawable applied last, so the background is reset only when the direction
	 * changes; it starts empty, so the first bind always applies a mask.
	 */
	private String currentMask = "";
	
	private VideoPlaybackListener decodeListener = new VideoPlaybackListener() {
		
		@Override
		public void onDecodeStop() {
		}
		
		@Override
		public void onDecodeStart() {
		}
		
		@Override
		public boolean isActive() {
			// Decoding counts as active only while the OnVideoEvent listener confirms it; with no
			// listener set, it reports false.
			boolean isBind = false;
			if (videoEvent != null) {
				isBind = videoEvent.onVideoCheck();
			}
			if (!isBind) {
				if (frameUpdated) {
					frameUpdated = false;
				}
			}
			return isBind;
		}
		
		@Override
		public Bitmap processFrame(Bitmap frameImage) {
			return frameImage;
		}
		
		@Override
		public void onDecodeFailed() {
			// On failure the overlay stays visible with an empty ring.
			downloadProgress.setMax(100);
			downloadProgress.setProgress(0);
			loadingLayout.setVisibility(View.VISIBLE);
			if (playWhenReady) {
				VideoPlayerActivity.startPlayback(getContext(), message.getVideoInfo().getFile().getAbsolutePath());
			}
			playWhenReady = false;
		}
		
		@Override
		public void onDecodeComplete() {
			playWhenReady = false;
			stopVideo();
			downloadProgress.setMax(100);
			downloadProgress.setProgress(0);
			loadingLayout.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onDecoding(float percent) {
			// percent is a 0 to 1 fraction, so 0.4 gives 40.
			int progress = (int)(percent * 100.0f);
			getClass().getName();
			new StringBuilder("onDecoding percent = ").append(percent).append(", progress = ").append(progress);
			DebugLog.d();
			// once downloaded, the first half of the bar is the download, the second half the decoding
			if (downloaded) {
				// Example: after a download, 0.4 decoded gives 140 of 200, a 70% ring; without a
				// download it gives 40 of 100.
				downloadProgress.setMax(200);
				downloadProgress.setProgress(100 + progress);
			} else {
				downloadProgress.setMax(100);
				downloadProgress.setProgress(progress);
			}
		}
	};
	
	private boolean isPlayerReady() {
		return player != null && player.isReady();
	}

	public ListChatVideoView(Context context) {
		this(context, null);
	}

	public ListChatVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_chat_video, this, true);

		imageView = (CircleImageView) findViewById(R.id.image_view_video);
		imageView.setRound((int) getResources().getDimension(R.dimen.chat_bubble_round_border_radius));
		textureView = (TextureView) findViewById(R.id.texture_view_video);
		maskView = (ImageView) findViewById(R.id.image_view_mask);
		textureView.setSurfaceTextureListener(this);
		borderProgress = (RoundProgressBar) findViewById(R.id.progress_border);
		downloadProgress = (RoundProgressBar) findViewById(R.id.progress_downloading);
		borderProgress.setTextIsDisplayable(false);
		downloadProgress.setTextIsDisplayable(false);

		// The border ring is solid white; the download ring draws a white arc over a transparent
		// track.
		borderProgress.setCircleColor(0xffffffff);
		downloadProgress.setCircleProgressColor(0xffffffff);
		downloadProgress.setCircleColor(0x00000000);
		borderProgress.setProgress(0);
		borderProgress.setMax(100);
		borderProgress.setRoundWidth(DensityUtils.dpToPx(getContext(), 1.0f));
		downloadProgress.setProgress(0);
		downloadProgress.setRoundWidth(DensityUtils.dpToPx(getContext(), 3.0f));
		loadingLayout = (FrameLayout) findViewById(R.id.frameLayout);

		app = (IMClientApplication) getContext().getApplicationContext();

		// With the flag false, the MediaPlayer is never created, and every method that touches it
		// either returns early or takes the VideoFrameCache branch.
		useMediaPlayer = false;
		if (useMediaPlayer) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
		}
	}

	/**
	 * Requires a bound message. When its file is missing, the overlay is shown and a download
	 * starts; otherwise stopVideo runs at once, which asks the frame cache to play.
	 */
	public final void loadVideo(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
		if (!message.getVideoInfo().getFile().exists()) {
			loadingLayout.setVisibility(View.VISIBLE);
			// Captured so each callback can tell whether this view has since been bound to another
			// message.
			final Message2 msg = message;

			getClass().getName();
			new StringBuilder("download video file = ").append(msg.getVideoInfo().md5);
			DebugLog.d();
			FileDownloader.getInstance().downloadWithBase(msg.getVideoInfo().md5, message.getVideoInfo().md5, FileDownloader.FileType.VIDEO, new FileDownloader.DownloadCallback() {

				@Override
				public void onProgress(long total, long value) {
					if (msg.messageId != message.messageId) {
						return;
					}
					// The download fills at most half the ring: when value equals total, the bar
					// shows total of total*2, which is 50%.
					downloadProgress.setMax((int) total * 2);
					downloadProgress.setProgress((int) value);
				}

				@Override
				public String getUrl() {
					// Resets the ring to empty each time the URL is requested.
					downloadProgress.setMax(1);
					downloadProgress.setProgress(0);
					return LoginInformation.getInstance().buildPhotoUrl(msg.getVideoInfo().md5);
				}

				@Override
				public void onDone() {
					if (msg.messageId != message.messageId) {
						return;
					}
					// After a finished download, the decoder is pointed at the new file and the
					// ring is set to its midpoint, the start of the decode half.
					if (msg.getVideoInfo().getFile().exists()) {
						if (useMediaPlayer) {
							if (surface != null) {
								prepareMediaPlayer();
							}
						} else {
							startDecoding(msg);
							downloadProgress.setMax(100);
							downloadProgress.setProgress(50);
							downloaded = true;
							if (player != null) {
								stopVideo();
							}
						}
					}
				}

				@Override
				public boolean shouldRetry(int retryCount) {
					// Always returns true, so the download is not tried again, whether or not
					// the message is still shown.
					if (msg.messageId != message.messageId) {
						return true;
					}
					if (!msg.getVideoInfo().getFile().exists()) {
						// The toast appears only if the still-bound message's file is absent after
						// the attempt.
						Toast.makeText(getContext(), getContext().getString(R.string.cannot_download_video_file), Toast.LENGTH_SHORT).show();
					}

					return true;
				}
			});
			return;
		}
		stopVideo();
	}

	private void stopPlayback() {
		if (!useMediaPlayer) {
			return;
		}
		if (!mediaPlayer.isPlaying()) {
			return;
		}
		mediaPlayer.stop();
	}

	private void startPlayback() {
		if (!useMediaPlayer) {
			return;
		}
		if (mediaPlayer.isPlaying()) {
			return;
		}
		mediaPlayer.start();
		loadingLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Stops any playback, then on a background task resets the player, mutes it, opens the bound
	 * message's file, sets the surface and looping, and prepares synchronously there. onPrepared
	 * then starts playback; an IOException is only printed.
	 */
	private void prepareMediaPlayer() {
		if (!useMediaPlayer) {
			return;
		}
		stopPlayback();
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				mediaPlayer.reset();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setVolume(0.0f, 0.0f);

				try {
					File file1 = AppStorage.getInstance().getVideoFile(message.getVideoInfo().md5);
					FileInputStream inputStream = new FileInputStream(file1);
					mediaPlayer.setDataSource(inputStream.getFD());
					mediaPlayer.setSurface(surface);
					mediaPlayer.setLooping(true);
					mediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	public Message2 getMessage() {
		return message;
	}

	/**
	 * Rebinds only when no message is held or the message id differs. Otherwise the held message
	 * and its drawing are kept.
	 */
	public void setMessage(Message2 msg, boolean forceReload) {
		try {
			// forceReload reaches the cover image only on this path, so a call with the same id
			// ignores it.
			if (message == null || message.messageId != msg.messageId) {
				downloaded = false;
				playWhenReady = false;
				message = msg;
				if (message.outgoing) {
					if (!currentMask.equals("video_mask_sender")) {
						maskView.setBackgroundResource(R.drawable.video_mask_sender);
						currentMask = "video_mask_sender";
					}
				} else {
					if (!currentMask.equals("video_mask_receiver")) {
						maskView.setBackgroundResource(R.drawable.video_mask_receiver);
						currentMask = "video_mask_receiver";
					}
				}
				stopPlayback();
				imageView.setMessageImage(msg, -1, forceReload);
				// The texture is hidden and painted with the cover stretched to its size, or
				// cleared to transparent when no cover bitmap exists yet. lockCanvas returns null
				// while the surface is unavailable, and painting is then skipped.
				textureView.setVisibility(View.INVISIBLE);
				Bitmap bitmap = imageView.getImageBitmap();
				if (bitmap != null) {
					Canvas canvas = textureView.lockCanvas();
					if (canvas != null) {
						canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, textureView.getWidth(), textureView.getHeight()), null);
						textureView.unlockCanvasAndPost(canvas);
					}
				} else {
					Paint paint = new Paint();
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					Canvas canvas = textureView.lockCanvas();
					if (canvas != null) {
						canvas.drawPaint(paint);
						textureView.unlockCanvasAndPost(canvas);
					}
				}
				// The frame cache is created once per view and reused across rebinds.
				if (!useMediaPlayer) {
					if (player == null) {
						player = new VideoFrameCache(getContext());
					}
				}
				if (msg.getVideoInfo().getFile().exists()) {
					if (useMediaPlayer) {
						if (textureView.getVisibility() != View.VISIBLE) {
							textureView.setVisibility(View.VISIBLE);
						}
						if (surface != null) {
							prepareMediaPlayer();
						}
					} else {
						startDecoding(msg);
					}
				} else {
					// Even with the file still missing, decoding is set up and the ring starts
					// empty; the file itself comes only through loadVideo.
					if (useMediaPlayer) {
						loadingLayout.setVisibility(View.VISIBLE);
					} else {
						startDecoding(msg);
					}
					downloadProgress.setMax(100);
					downloadProgress.setProgress(0);
				}
			}
		} finally {
		    // Runs on every call, rebind or not, and asks a ready frame cache to play.
		    if (!useMediaPlayer && (player != null) && player.isReady()) {
				stopVideo();
			}
		}
	}
	
	public final void startDecoding(Message2 msg) {
		// Requires player to be non-null, which setMessage ensures on the VideoFrameCache path.
		// Decoded data goes under the Videos folder of the app cache directory.
		player.setSource(this.textureView, this.imageView, msg.getVideoInfo().getFile().getAbsolutePath(),
				msg.getVideoInfo().getThumbFile().getAbsolutePath(), 
				AppStorage.getInstance().context.getCacheDir().getPath() + "/Videos");
		player.listener = decodeListener;
		// The overlay stays visible until the cache reports ready.
		loadingLayout.setVisibility(player.isReady() ? INVISIBLE : VISIBLE);
	}
	
	/**
	 * Only calls play() on the frame cache, when one exists.
	 */
	private void stopVideo() {
		if (player != null) {
			player.play();
		}
	}

	/**
	 * Paints the cover the same way setMessage does: the bitmap stretched to the texture, or a
	 * transparent clear when there is no bitmap.
	 */
	private void drawCover() {
		Bitmap bitmap = imageView.getImageBitmap();
		if (bitmap != null) {
			Canvas canvas = textureView.lockCanvas();
			if (canvas != null) {
				canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, textureView.getWidth(), textureView.getHeight()), null);
				textureView.unlockCanvasAndPost(canvas);
			}
		} else {
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			Canvas canvas = textureView.lockCanvas();
			if (canvas != null) {
				canvas.drawPaint(paint);
				textureView.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * Consulted by isActive on each decode check; without it, decoding is reported inactive.
	 */
	private OnVideoEvent videoEvent;

	public OnVideoEvent getOnVideoEvent() {
		return videoEvent;
	}

	public void setOnVideoEvent(OnVideoEvent videoEvent) {
		this.videoEvent = videoEvent;
	}

	public interface OnVideoEvent {
		boolean onVideoCheck();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		getClass().getName();
		DebugLog.d();
		// The Surface is wrapped only on the MediaPlayer path; with no message bound yet,
		// preparation waits for setMessage, which prepares once a surface exists.
		surfaceReady = true;
		if (useMediaPlayer) {
			this.surface = new Surface(surface);
			if (message == null) {
				return;
			}
			prepareMediaPlayer();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		getClass().getName();
		DebugLog.d();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		getClass().getName();
		DebugLog.d();
		surfaceReady = false;
		frameUpdated = false;
		if (useMediaPlayer) {
			stopPlayback();
			this.surface = null;
		}
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		frameUpdated = true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
        // Starts the prepared, muted and looping video and hides the overlay.
        if (useMediaPlayer && (!mediaPlayer.isPlaying())) {
        	mediaPlayer.start();
    		loadingLayout.setVisibility(View.INVISIBLE);
        }
	}
}
