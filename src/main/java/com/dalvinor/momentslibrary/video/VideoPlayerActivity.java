/*
 * Plays a video file in a loop on a portrait, full-width 4:3 surface, and finishes on any tap. The
 * file path comes from the "videoPath" extra. Each surfaceChanged stops playback and prepares the
 * MediaPlayer again with the current holder, and surfaceDestroyed stops it. The paused and active
 * flags, set by lifecycle callbacks, decide whether onPrepared starts playback; onResume restarts
 * the player only while a surface holder exists.
 */
package com.dalvinor.momentslibrary.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

	private SurfaceView previewView;
	private SurfaceHolder holder;

	MediaPlayer player;
	private String videoPath;
	private boolean paused = false;
	private boolean active = false;

	/**
	 * The caller receives onActivityResult with request code 9999.
	 */
	public static void startPlaybackForResult(Activity activity, String videoPath) {
		Intent intent = new Intent(activity, VideoPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("videoPath", videoPath);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, 9999);
	}
	
	public static void startPlayback(Context context, String videoPath) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("videoPath", videoPath);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.activity_moments_player_video);
		
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		previewView.setVisibility(View.VISIBLE);
		previewView.getHolder().addCallback(this);
		previewView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final TextView textView = (TextView) findViewById(R.id.textView);
		final RelativeLayout layoutRoot = (RelativeLayout) findViewById(R.id.layout_root);
		layoutRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
				int width = layoutRoot.getWidth();
				// Example: a 1080-wide root gives a 1080x810 surface. This listener runs on every
				// layout pass, and the check keeps unchanged params from being set again, which
				// would request yet another layout.
				int height = (int)(width * 0.75f);
				if (layoutParams.width != width || layoutParams.height != height || previewView.getVisibility() != View.VISIBLE) {
					
					layoutParams.width = width;
					layoutParams.height = height;
					previewView.setLayoutParams(layoutParams);
					previewView.setVisibility(View.VISIBLE);
					textView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		videoPath = getIntent().getStringExtra("videoPath");
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.holder = holder;
		// The surface size may have changed, so the player is prepared again against the current
		// holder.
		stopPlayback();
		preparePlayer();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
		stopPlayback();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		
	}
	
	private void preparePlayer() {
		if (player == null) {
			player = new MediaPlayer();
			player.setOnCompletionListener(this);
		}
		try {
			// reset returns the player to idle, so the same instance can take a data source again
			// on every surface change.
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			File file = new File(videoPath);
			// The stream can be closed right after setDataSource returns, because the player keeps
			// its own copy of the descriptor.
			FileInputStream is = new FileInputStream(file);
			try {
				player.setDataSource(is.getFD());
			} finally {
				is.close();
			}
			player.setDisplay(holder);
			player.setLooping(true);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Starts only while the activity is in the foreground and not finishing.
					if (!paused && active && !isFinishing()) {
						player.start();
					}
				}
			});
			// prepare runs synchronously on the calling thread; an IOException is only printed and
			// leaves the player unprepared.
			player.prepare();
			player.seekTo(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void stopPlayback() {
		if (player != null)
			player.stop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		active = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops before release; the player is released only if one was created.
		stopPlayback();
		if (player != null) {
			player.release();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		if (player != null) {
			player.pause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// A non-null holder means the surface exists and the player was prepared for it.
		if (player != null && holder != null) {
			player.start();
		}
	}
}
