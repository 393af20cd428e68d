/*
 * Runs a press-and-hold short-video recorder screen. It asks for camera and microphone permission
 * on the first layout pass, sizes the preview, and opens the camera. While the start button is
 * held, camera frames go to a frame-writer thread and microphone samples go straight into a shared
 * FFmpegFrameRecorder, and a timer thread drives the progress bar. Releasing the button triggers a
 * background task that saves a JPEG thumbnail from the first frame, joins the worker threads and
 * releases the recorder. A clip of at least 1500 ms can then be replayed, deleted or sent back to
 * the caller. Files not sent are deleted in onDestroy.
 */
package com.dalvinor.momentslibrary.video;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvinor.momentslibrary.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.opencv.opencv_core.IplImage;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotation lets the permissions library generate VideoRecorderPermissions, whose
 * checkAndRequestPermissions and onPermissionsResult route into the three annotated methods at the
 * end of this class.
 */
@RuntimePermissions
public class VideoRecorderActivity
        extends
        AppCompatActivity
        implements SurfaceHolder.Callback, View.OnClickListener, CameraView.PreviewListener {

    /**
     * Intent extra keys. The caller supplies the two paths, and the send button adds VIDEO_TIME,
     * in whole seconds, to the returned intent.
     */
    public static final String IMAGE_PATH = "ThumbnailPath";
    public static final String VIDEO_PATH = "videoPath";
    public static final String VIDEO_TIME = "videoTime";

    private LinearLayout layoutRecording;

    /**
     * Created and released under synchronized(this) on the main or preview-prepare thread, but
     * read by the audio thread, hence volatile. While it is null, the next press of the start
     * button builds a new recorder and a new output file.
     */
    private volatile FFmpegFrameRecorder recorder;

    private Thread timerThread = null;
    private Thread audioThread = null;
    private String videoPath = null;
    private String thumbnailPath = null;
    /**
     * Supplies preview frames through onFrame and preview start/stop callbacks, and owns the
     * Camera instance that onDestroy releases.
     */
    CameraView cameraView;
    /**
     * Consumer thread for queued VideoFrame objects. It is created on the first start after each
     * recorder is prepared, and set to null in releaseRecorder so the next recorder gets a fresh
     * one.
     */
    private FrameWriterThread frameEncoder = null;
    private ImageView imageViewRecording;
    private TextView textViewRecording;
    private Button buttonStart;
    private ImageButton buttonSend;
    private ImageButton buttonDelete;
    private TextView textSend;
    private TextView textDelete;
    private SurfaceView previewView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private FrameLayout layoutMask;
    private View progressRecording;
    private FrameLayout layoutReadyToPlay;
    final AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0.1f);
    /**
     * Set when a take begins and cleared only by a failed start or discardRecording, so updateUi
     * can tell a finished take from an untouched screen.
     */
    private boolean recordingStarted = false;
    /**
     * True from the press until release. The timer loop and onFrame both check it.
     */
    private boolean isRecording = false;
    /**
     * Gates both frame queuing and audio writing while isRecording is true. The timer also adds
     * time only while this is set.
     */
    private boolean isCapturing = false;
    /**
     * True between releasing the button and the end of ThumbnailTask. During that time updateUi
     * shows the processing state and nothing else.
     */
    private boolean isPaused = false;
    /**
     * Once set by the send button, onDestroy keeps the video and thumbnail files instead of
     * deleting them.
     */
    private boolean isSent = false;
    /**
     * Image buffer sized in prepareRecorder and handed to the frame-writer thread when it is
     * created.
     */
    private IplImage previewImage = null;
    /**
     * Clone of the first captured frame of the current take, later turned into the thumbnail. It
     * is reset at every start.
     */
    private byte[] firstFrame = null;
    /**
     * Maximum take length in milliseconds (8000), copied into maxTimeMs in onCreate.
     */
    private int defaultMaxDuration = 8 * 1000;
    private RelativeLayout.LayoutParams progressParams;
    long startTime = 0;
    /**
     * Despite the name, this value accumulates microseconds: onFrame adds nanosecond gaps divided
     * by 1000. It is stored as each frame's timestamp.
     */
    long elapsedMs = 0;
    /**
     * System.nanoTime of the last queued frame. It is 0 only before the first frame ever, which
     * makes that first interval count as 0.
     */
    long lastFrameNanos = 0;

    /**
     * Loop flag for the audio thread. stopRecording clears it, so the thread stops the AudioRecord
     * and exits, and ThumbnailTask can then join it.
     */
    volatile boolean audioRunning = true;

    //当前录制的时长
    private float recordedMs = 0;
    private RelativeLayout layoutTop;
    private RelativeLayout layoutBottom;
    private RelativeLayout layoutRoot;
    /**
     * Denominator of the progress-bar formula. It is set before any non-zero progress is drawn, so
     * that division never uses 0.
     */
    private float maxTimeMs = 0;
    private FrameLayout frameFocus;
    // 权限相关状态
    private boolean startRequested = false; // 是否已请求开始
    private boolean layoutDone = false;     // 布局是否已完成（摄像头是否已打开过）
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity. Message 22 (start) and 11 (refresh UI) posted by prepareRecorder from the
     * preview-prepare thread therefore run on that thread.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 22:
                    startRecording();
                    break;
                case 11:
                    updateUi();
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    // 已录制的毫秒数，由计时线程累加
    private int recordTimeMs = 0;

    /**
     * Launches the recorder for a result with request code 19. Either path may be null, in which
     * case onCreate generates a timestamped file name.
     */
    public static void startFromActivity(Activity activity, String videoPath, String imagePath) {
        Intent intent = new Intent(activity, VideoRecorderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(VIDEO_PATH, videoPath);
        bundle.putString(IMAGE_PATH, imagePath);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 19);
    }


    /**
     * Fragment variant. The result comes back through the fragment with request code 10002, not
     * 19.
     */
    public static void startFromFragment(Fragment fragment, String videoPath, String imagePath) {
        Intent intent = new Intent(fragment.getActivity(), VideoRecorderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(VIDEO_PATH, videoPath);
        bundle.putString(IMAGE_PATH, imagePath);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, 10002);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed because the thumbnail rotation and the 4:3 preview sizing assume an
        // upright phone.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_moments_recorder_video);
        ImageButton imageButtonClose = (ImageButton) findViewById(R.id.image_button_close);
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        previewView.setVisibility(View.VISIBLE);
        previewView.getHolder().addCallback(this);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        frameFocus = (FrameLayout) findViewById(R.id.frame_focus);
        buttonStart = (Button) findViewById(R.id.button_start);
        buttonSend = (ImageButton) findViewById(R.id.button_send);
        buttonDelete = (ImageButton) findViewById(R.id.button_delete);
        progressRecording = findViewById(R.id.progress_recording);
        layoutMask = (FrameLayout) findViewById(R.id.layout_mask);
        layoutTop = (RelativeLayout) findViewById(R.id.layout_top);
        layoutBottom = (RelativeLayout) findViewById(R.id.layout_bottom);
        layoutRoot = (RelativeLayout) findViewById(R.id.layout_root);
        layoutRecording = (LinearLayout) findViewById(R.id.layout_recording);
        imageViewRecording = (ImageView) findViewById(R.id.image_view_recording);
        textViewRecording = (TextView) findViewById(R.id.text_view_recording);
        textSend = (TextView) findViewById(R.id.text_send);
        textDelete = (TextView) findViewById(R.id.text_delete);
        layoutReadyToPlay = (FrameLayout) findViewById(R.id.layout_ready_to_play);

        // The focus marker is positioned relative to the camera view. It sits below the top bar,
        // so the bar's layout height is the vertical offset.
        cameraView.setLayoutFocus(frameFocus);
        cameraView.setLayoutFocusBaseLeft(0);
        cameraView.setLayoutFocusBaseTop(layoutTop.getLayoutParams().height);
        frameFocus.setVisibility(View.INVISIBLE);
        layoutReadyToPlay.setVisibility(View.INVISIBLE);
        layoutRecording.setVisibility(View.INVISIBLE);
        buttonSend.setVisibility(View.INVISIBLE);
        buttonDelete.setVisibility(View.INVISIBLE);
        textSend.setVisibility(View.INVISIBLE);
        textDelete.setVisibility(View.INVISIBLE);
        layoutReadyToPlay.setVisibility(View.INVISIBLE);
        layoutReadyToPlay.setOnClickListener(this);
        buttonDelete.setOnClickListener(this);
        buttonSend.setOnClickListener(this);
        imageButtonClose.setOnClickListener(this);
        // Hold-to-record: ACTION_DOWN starts a take and both UP and CANCEL stop it. Returning
        // false leaves the event for the button's normal handling.
        buttonStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecording();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecording();
                }
                return false;
            }
        });

        cameraView.setOnCameraViewCallback(this);

        maxTimeMs = defaultMaxDuration;

        // recordedMs is already 0, so this call returns at its equality check without touching the
        // progress bar's layout.
        updateProgress(0);

        Intent intent = getIntent();
        videoPath = intent.getStringExtra(VIDEO_PATH);
        thumbnailPath = intent.getStringExtra(IMAGE_PATH);
        // Without a caller-supplied path, the clip goes to <external
        // storage>/Android/data/<package>/video/VIDEO_<millis>.mp4, and the directory is created
        // on demand.
        if (videoPath == null) {
            String timeStamp = "VIDEO_" + System.currentTimeMillis();
            String fileName = timeStamp + ".mp4";
            String path = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/video";
            File file = new File(path);
            if (!file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }
            videoPath = path + "/" + fileName;
        }
        // The thumbnail gets the same directory with its own millisecond timestamp and a .jpg
        // extension, so its name can differ from the video's.
        if (thumbnailPath == null) {
            String timeStamp = "VIDEO_" + System.currentTimeMillis();
            String fileName = timeStamp + ".jpg";
            String path = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/video";
            File file = new File(path);
            if (!file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }
            thumbnailPath = path + "/" + fileName;
        }

        // This listener is never removed, so it can fire on each layout pass. Each time it marks a
        // permission request as pending and requested. layoutDone in adjustPreviewLayout keeps the
        // sizing and camera opening to a single run.
        layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // permissionPending stops onStart from issuing a second request while this one is
                // open. startRequested lets onStart retry later, for example after a return from
                // settings.
                permissionPending = true;
                startRequested = true;
                VideoRecorderPermissions.checkAndRequestPermissions(VideoRecorderActivity.this);
            }
        });
    }

    /**
     * 初始化预览布局：计算预览窗尺寸，并打开摄像头。
     */
    private void adjustPreviewLayout() {
        // Reached from every permission grant. The flag limits sizing and camera opening to the
        // first grant, and also makes onStop start finishing the screen.
        if (layoutDone) return;
        layoutDone = true;
        int previewWidth = layoutRoot.getMeasuredWidth();
        RelativeLayout.LayoutParams paramCamera = (RelativeLayout.LayoutParams) cameraView.getLayoutParams();
        RelativeLayout.LayoutParams paramReady = (RelativeLayout.LayoutParams) layoutReadyToPlay.getLayoutParams();
        int cameraViewWidth = previewWidth;
        // The camera view is 4:3 in portrait, height = width·640/480; a 1080 px wide root gives
        // 1440 px.
        int cameraViewHeight = previewWidth * 640 / 480;
        int readyToPlayViewWidth = previewWidth;
        // The playback area is 4:3 landscape, height = width·480/640; 1080 px gives 810 px.
        int readyToPlayViewHeight = previewWidth * 480 / 640;
        paramCamera.width = cameraViewWidth;
        paramCamera.height = cameraViewHeight;
        paramReady.width = readyToPlayViewWidth;
        paramReady.height = readyToPlayViewHeight;

        cameraView.setLayoutParams(paramCamera);
        layoutReadyToPlay.setLayoutParams(paramReady);

        RelativeLayout.LayoutParams paramBottom = (RelativeLayout.LayoutParams) layoutBottom.getLayoutParams();
        paramBottom.width = previewWidth;
        // The bottom bar takes the height left below the top bar and the playback area. For
        // example, 2160 − 150 − 810 = 1200 px.
        paramBottom.height = layoutRoot.getMeasuredHeight() - layoutTop.getMeasuredHeight() - readyToPlayViewHeight;
        layoutBottom.setLayoutParams(paramBottom);

        // 打开摄像头
        cameraView.openCamera();
    }

    private void prepareRecorder(boolean isStart) {
        // Shares the activity lock with releaseRecorder, so a recorder cannot be built while
        // another is being torn down. The null check means repeated calls from preview restarts
        // build only one.
        synchronized (this) {
            //如果没有录制器
            if (recorder == null) {
                EncoderConfig config = new EncoderConfig();
                config.videoBitrate = 86018;
                config.audioSampleRate = 8000;
                config.audioChannelCount = 1;
                config.audioBitrate = 16384;
                config.maxBufferSize = 262144;

                config.frameRate = 13;

                config.keyFrameInterval = 12;
                config.containerFormat = "mp4";
                config.audioChannelsTarget = 6;

                config.maxBufferSize = 356000;

                // Each new recorder starts a fresh output file at the same path, so a new take
                // replaces the previous one on disk.
                if (videoPath != null) {
                    File file = new File(videoPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                // Output is 320×240 video with one audio channel.
                recorder = new FFmpegFrameRecorder(videoPath, 320, 240, 1);


                recorder.setFormat(config.containerFormat);
                recorder.setSampleRate(config.audioSampleRate);

                recorder.setFrameRate(config.keyFrameInterval);


                recorder.setVideoQuality(config.audioChannelsTarget);
                recorder.setAudioQuality(config.audioChannelsTarget);

                recorder.setAudioCodec(config.videoBitrate);
                recorder.setVideoBitrate(config.maxBufferSize);
                recorder.setAudioBitrate(config.audioBitrate);
                recorder.setInterleaved(true);
                //设置延迟0
                recorder.setVideoOption("tune", "zerolatency");
                //编码速度
                recorder.setVideoOption("preset", "superfast");
                //视屏质量
                recorder.setVideoOption("crf", "26");
                // This later call overrides the bitrate set above, and the next line overrides the
                // earlier quality. The final values are 384000 and 2.
                recorder.setVideoBitrate(384000);
                recorder.setVideoQuality(2);
                //H264编码器
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
                recorder.setVideoCodecName("libx264");

                // The buffer is previewHeight wide and previewHeight·480/640 tall; a 480 px
                // preview height gives 480×360. It has 8-bit depth and 2 channels.
                previewImage = IplImage.create(cameraView.getPreviewHeight(), cameraView.getPreviewHeight() * 480 / 640, 8, 2);
                // Posting instead of calling directly makes startRecording or updateUi run on the
                // handler's thread, even when this method runs on the preview-prepare thread.
                messageHandler.sendEmptyMessage(isStart ? 22 : 11);
            } else if (isStart) {
                messageHandler.sendEmptyMessage(22);
            }
        }
    }

    /**
     * Derives every control's state from isRecording, recordingStarted, isPaused and recordedMs.
     * It must run on the UI thread, so worker threads reach it only through a Handler message.
     */
    final void updateUi() {
        // Released but not yet finalised: only the processing state is shown, and the send check
        // waits until ThumbnailTask clears isPaused and calls this again.
        if (!isRecording && recordingStarted && isPaused) {
            buttonStart.setEnabled(false);
            buttonStart.setAlpha(0.3f);
            buttonStart.setText(R.string.string_video_processing);
            buttonSend.setVisibility(View.INVISIBLE);
            buttonDelete.setVisibility(View.INVISIBLE);
            layoutReadyToPlay.setVisibility(View.INVISIBLE);
            stopPreview();
            return;
        }


        // recordedMs still holds the last progress value here. It is reset to 0 only at the end of
        // this method, so the finished take's length decides whether it can be sent.
        if (recordedMs >= 1500f) {
            buttonSend.setVisibility(View.VISIBLE);
        } else {
            buttonSend.setVisibility(View.INVISIBLE);
            // A finished take that is too short, such as 1200 ms, is announced and discarded.
            // discardRecording clears recordingStarted before calling back into this method, so
            // the call does not repeat.
            if (recordingStarted && !isRecording && !isPaused) {
                Toast.makeText(this, R.string.string_video_record_time_too_small, Toast.LENGTH_SHORT).show();
                discardRecording();
            }
        }
        // The delete button, both labels and the playback area all follow the send button's
        // visibility, so they appear and disappear together.
        textSend.setVisibility(buttonSend.getVisibility());
        textDelete.setVisibility(buttonSend.getVisibility());
        buttonDelete.setVisibility(buttonSend.getVisibility());
        layoutReadyToPlay.setVisibility(buttonSend.getVisibility());
        // Playback of the finished clip starts exactly when the playback area becomes visible and
        // stops when it hides.
        if (layoutReadyToPlay.getVisibility() == View.VISIBLE) {
            playPreview();
        } else {
            stopPreview();
        }
        // A take that reached the limit (recordedMs ≥ 8000) locks the start button with the
        // full-time text. A shorter sendable take locks it with the success text, so a new take
        // needs delete first.
        if (recordedMs >= maxTimeMs) {
            buttonStart.setEnabled(false);
            buttonStart.setAlpha(0.3f);
            buttonStart.setText(R.string.string_video_record_full_time);
        } else {
            if (buttonSend.getVisibility() == View.VISIBLE) {
                buttonStart.setEnabled(false);
                buttonStart.setAlpha(0.3f);
                buttonStart.setText(R.string.string_video_record_success);
            } else {
                buttonStart.setEnabled(true);
                buttonStart.setAlpha(1f);
                buttonStart.setText(R.string.string_press_to_record_video);
            }
        }
        // Resetting the bar while idle also sets recordedMs to 0. Any later updateUi call
        // therefore sees 0, but the visibility set above stays in place.
        if (!isRecording) {
            updateProgress(0);
        }
    }


    /**
     * A press with no recorder only builds one, and the posted message 22 re-enters this method to
     * begin. Otherwise the flags are set, the recorder is started, and the audio, frame-writer and
     * timer threads are launched in that order.
     */
    private void startRecording() {
        //当前录制中
        if (isRecording) {
            if (isRecording) {
                // Already recording: only capture resumes and the frame clock restarts, with no
                // new threads.
                isCapturing = true;
                lastFrameNanos = System.nanoTime();
                updateUi();
            }
            return;
        }
        // Cleared so onFrame stores the first frame of this take as the thumbnail source.
        firstFrame = null;
        //如果录制器为空，准备录制器
        if (recorder == null) {
            prepareRecorder(true);
            return;
        }
        // Grows the button to 1.5× while fading it out over 150 ms. The stop-shape background is
        // swapped in when this ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1.5f, 1, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(150);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setFillAfter(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(150);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setFillAfter(true);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                buttonStart.setBackgroundResource(R.drawable.moments_shape_video_recorder_stop);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        buttonStart.clearAnimation();
        buttonStart.startAnimation(animationSet);

        // The flags are set before recorder.start so the timer and audio loops, which run while
        // they are true, see them as soon as they start.
        layoutRecording.setVisibility(View.VISIBLE);
        recordingStarted = true;
        isRecording = true;
        isCapturing = true;
        elapsedMs = 0;
        startTime = System.currentTimeMillis();
        updateProgress(0);

        cameraView.startPreview();
        try {
            // A failed start is logged and the take is abandoned before any thread starts.
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            isRecording = false;
            isCapturing = false;
            recordingStarted = false;
            layoutRecording.setVisibility(View.INVISIBLE);
            return;
        }
        // Re-armed for every take because stopRecording cleared it. Each take gets a new
        // AudioRecord thread.
        audioRunning = true;
        audioThread = new Thread(new AudioRecordRunnable());
        audioThread.start();
        // A writer thread left from earlier is reused. After ThumbnailTask releases the recorder
        // this is null, and a new thread is bound to the new recorder and image.
        if (frameEncoder == null) {
            //开启帧编码线程
            frameEncoder = new FrameWriterThread(previewImage, recorder);
            frameEncoder.start();
        }

        timerThread = new Thread(new ElapsedTimeRunnable());
        timerThread.start();

    }

    /**
     * Only acts during a take. Clearing isRecording ends the timer loop and clearing audioRunning
     * ends the audio loop. isPaused then holds the UI in its processing state until ThumbnailTask
     * has joined the threads and released the recorder.
     */
    private void stopRecording() {
        if (!isRecording) {
            return;
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1, 1.5f, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(150);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setFillAfter(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(150);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setFillAfter(true);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                buttonStart.setBackgroundResource(R.drawable.moments_shape_video_recorder_start);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        buttonStart.clearAnimation();
        buttonStart.startAnimation(animationSet);

        isRecording = false;
        isCapturing = false;
        audioRunning = false;
        isPaused = true;
        progressRecording.setVisibility(View.INVISIBLE);
        updateUi();
        // Finishing involves blocking joins and file writes, so it runs as an AsyncTask. Its
        // onPostExecute continues on the UI thread.
        new ThumbnailTask().execute();
    }


    /**
     * Only has an effect during a take: capture restarts and the frame clock resets.
     */
    private void resumeRecording() {
        if (!isRecording) {
            return;
        }
        isCapturing = true;
        lastFrameNanos = System.nanoTime();
        updateUi();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_button_close) {
            // Cancelling returns the launching intent unchanged, and onDestroy then deletes any
            // files because isSent is still false.
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
            return;
        } else if (v.getId() == R.id.button_send) {
            // isSent must be set before finish so onDestroy keeps both files.
            isSent = true;
            // Whole seconds by integer division: 3450 ms becomes 3.
            getIntent().putExtra(VIDEO_TIME, recordTimeMs / 1000);
            setResult(RESULT_OK, getIntent());
            finish();
            return;
        } else if (v.getId() == R.id.button_delete) {
            // Deletion needs confirmation. Only the positive button discards, and the negative one
            // just closes the dialog.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(null);
            alertDialog.setMessage(getString(R.string.string_confirm_delete_record));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.string_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            discardRecording();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.string_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            alertDialog.setIcon(android.R.drawable.ic_dialog_info);
            alertDialog.show();
            return;
        }
    }

    /**
     * Stores the elapsed milliseconds and shrinks the bar from full width toward zero as the take
     * approaches maxTimeMs. The same value is skipped, which avoids a layout request on every tick
     * that does not change it.
     */
    private void updateProgress(float progress) {
        if (recordedMs == progress) {
            return;
        }
        recordedMs = progress;
        if (progressParams == null) {
            progressParams = (RelativeLayout.LayoutParams) progressRecording.getLayoutParams();
        }
        // Remaining fraction times the top bar's width. For example, 2000 of 8000 ms on a 1080 px
        // bar gives 1080·0.75 = 810 px.
        progressParams.width = (int) (layoutTop.getWidth() * (((maxTimeMs - recordedMs) / maxTimeMs)));
        progressRecording.setLayoutParams(progressParams);
        // The bar is hidden at 0, so the idle screen shows no full-width bar.
        if (recordedMs == 0) {
            progressRecording.setVisibility(View.INVISIBLE);
        } else {
            progressRecording.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs finishRecording in the background, then releases the recorder and leaves the processing
     * state on the UI thread.
     */
    public final class ThumbnailTask extends AsyncTask<Object, Integer, Void> {


        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Void doInBackground(Object[] params) {
            return finishRecording();
        }

        @Override
        protected final void onProgressUpdate(Integer[] values) {
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            // The writer thread was already told to finish and was joined. Release now sets its
            // stop flag, stops and releases the recorder, and clears both fields, so the next
            // press builds new ones.
            if (recorder != null) {
                releaseRecorder();
            }
            // Clearing isPaused before updateUi lets updateUi move on to its check of the 1500 ms
            // send limit.
            isPaused = false;
            updateUi();
        }


        /**
         * Turns one NV21 preview frame into a 320×240 JPEG at thumbnailPath. Any existing file is
         * removed first, and I/O errors are printed rather than thrown.
         */
        private void saveThumbnail(byte[] data) {
            if (thumbnailPath != null) {
                File file = new File(thumbnailPath);
                if (file.exists()) {
                    file.delete();
                }
            }
            // The frame's size must match the preview size, because YuvImage reads the byte array
            // as NV21 with these dimensions.
            int previewWidth = cameraView.getPreviewWidth();
            int previewHeight = cameraView.getPreviewHeight();
            //获取到摄像头拍到的图片
            YuvImage image = new YuvImage(data, ImageFormat.NV21,
                    previewWidth,
                    previewHeight,
                    null);
            //新建一个字节数组输出流
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            File file = null;
            try {
                file = new File(thumbnailPath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                //压缩格式转换成jpeg
                image.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 100, stream);
                Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.toByteArray().length);
                stream.close();
                Matrix matrix = new Matrix();
                // Back-camera frames are turned 90° and front-camera frames 270° so the thumbnail
                // is upright in portrait.
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    matrix.setRotate(90);
                } else {
                    matrix.setRotate(270);
                }
                // Crops previewHeight·240/320 by previewHeight from the top-left and then rotates.
                // With a height of 480 this is 360×480, which becomes 480×360 after rotation.
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, previewHeight * 240 / 320, previewHeight, matrix, true);
                int w = rotated.getWidth();
                int h = rotated.getHeight();
                // Scaled to the video's 320×240. Continuing the 480×360 example, both factors are
                // 2/3.
                int newWidth = 320;
                int newHeight = 240;
                float scaleWidth = ((float) newWidth) / w;
                float scaleHeight = ((float) newHeight) / h;
                Matrix matrix1 = new Matrix();
                matrix1.postScale(scaleWidth, scaleHeight);
                //壓縮圖片尺寸
                Bitmap scaled = Bitmap.createBitmap(rotated, 0, 0, w, h, matrix1, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Stored at JPEG quality 50.
                scaled.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                FileOutputStream fos = new FileOutputStream(thumbnailPath);
                fos.write(baos.toByteArray());
                fos.close();
                bmp.recycle();
                scaled.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Saves the thumbnail first, then joins the audio and timer threads, which exit once the
         * stop flags are seen. It then asks the writer thread to finish and waits for it. After
         * this, the recorder can be stopped without a thread still writing into it.
         */
        private Void finishRecording() {
            // A take that ended before any frame was queued produces no thumbnail.
            if (firstFrame != null) {
                saveThumbnail(firstFrame);
            }
            try {
                audioThread.join();
                timerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //停止帧捕获线程
            if (frameEncoder != null) {
                FrameWriterThread encoder = frameEncoder;
                // finishRequested, unlike the stopRequested used in releaseRecorder, is set here,
                // and the join waits for the thread to end.
                encoder.finishRequested.set(true);
                try {
                    encoder.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            publishProgress(100);
            return null;
        }
    }


    /**
     * Resets the screen for a new take. It deletes the video and thumbnail files and restarts the
     * camera preview. It can be reached from the delete dialog and from updateUi when a take is
     * too short.
     */
    private void discardRecording() {
        cameraView.setVisibility(View.VISIBLE);
        updateProgress(0);
        recordingStarted = false;
        textViewRecording.setText("0\"");
        layoutRecording.setVisibility(View.INVISIBLE);
        // recordingStarted is already false and recordedMs is 0, so this call hides send, delete
        // and playback without the too-short toast.
        updateUi();
        if (videoPath != null) {
            File file = new File(videoPath);
            if (file.exists()) {
                file.delete();
            }
        }
        if (thumbnailPath != null) {
            File file = new File(thumbnailPath);
            if (file.exists()) {
                file.delete();
            }
        }
        cameraView.startPreview();
    }

    /**
     * Used both after each take and in onDestroy. The writer thread is stopped and joined before
     * recorder.stop, so no frame is written into a recorder being closed. Stop and release errors
     * are printed, and the fields are still cleared.
     */
    private void releaseRecorder() {
        // 停止线程
        synchronized (this) {
            if (frameEncoder != null) {
                FrameWriterThread encoder = frameEncoder;
                encoder.stopRequested.set(true);
                try {
                    encoder.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                frameEncoder = null;
            }
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
                try {
                    recorder.release();
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    /**
     * Callback for the camera view. It returns true while the send button is hidden, meaning no
     * finished take is on display.
     */
    @Override
    public final boolean isReady() {
        return buttonSend.getVisibility() != View.VISIBLE;
    }

    /**
     * Once the preview runs, the mask is removed and a recorder is built in advance on a separate
     * thread. That path uses prepareRecorder(false), so only a UI refresh is posted.
     */
    @Override
    public final void onPreviewStarted() {
        layoutMask.setVisibility(View.GONE);
        if (recorder == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    prepareRecorder(false);
                }
            }).start();
        }

    }

    @Override
    public final void onPreviewStopped() {

    }

    /**
     * Called for each preview frame. During capture it clones the frame, timestamps it in
     * accumulated microseconds, and queues it for the writer thread under the queue's own lock.
     */
    @Override
    public final void onFrame(byte[] data) {
        //如果是再录制中
        if (isRecording && isCapturing) {
            if (previewImage != null) {
                // The gap since the previous frame in nanoseconds. A 13 fps stream spaced about
                // 76,923,077 ns apart adds 76,923 to elapsedMs.
                long interval = (0 < lastFrameNanos ? (System.nanoTime() - lastFrameNanos) : 0);
                lastFrameNanos = System.nanoTime();
                elapsedMs += (interval / 1000);
                //克隆一个数组
                byte[] clone = data.clone();
                VideoFrame videoFrame = new VideoFrame(clone, elapsedMs, cameraView.getCameraId(),
                        cameraView.getPreviewWidth(), cameraView.getPreviewHeight());
                // The first clone of the take is kept for ThumbnailTask.
                if (firstFrame == null) {
                    firstFrame = clone;
                }
                FrameWriterThread encoder = frameEncoder;
                synchronized (encoder.frameQueue) {
                    encoder.frameQueue.add(videoFrame);
                }
            }
        }
    }

    /**
     * The holder is kept for playPreview. Playback starts only while a holder is present.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
        stopPreview();
        playPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Playback must stop when the surface goes away, because the player was given this holder
        // as its display.
        surfaceHolder = null;
        stopPreview();
    }

    /**
     * Loops the finished clip in the playback surface. It does nothing unless the playback area is
     * visible and a surface exists.
     */
    private void playPreview() {
        if (layoutReadyToPlay.getVisibility() != View.VISIBLE ||
                surfaceHolder == null) {
            return;
        }
        // A single player is created once and reused through reset(). It is released only in
        // onDestroy.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            File file = new File(videoPath);
            FileInputStream fis = new FileInputStream(file);
            try {
                // The player does not need the descriptor to stay open after setDataSource
                // returns, so the stream is closed right away.
                mediaPlayer.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stops playback. The player object is kept for the next reset in playPreview.
     */
    private void stopPreview() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * Pauses playback while the activity is not in the foreground. onResume restarts it only if a
     * clip is showing and a surface exists.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((mediaPlayer != null) && (layoutReadyToPlay.getVisibility() == View.VISIBLE) && (surfaceHolder != null)) {
            mediaPlayer.start();
        }
    }


    /**
     * Retries the permission request when the activity becomes visible again, for example after
     * returning from the settings screen. It does so only if the camera never opened, no request
     * is open, and the first layout already asked once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!layoutDone && !permissionPending && startRequested) {
            permissionPending = true;
            VideoRecorderPermissions.checkAndRequestPermissions(VideoRecorderActivity.this);
        }
    }

    /**
     * A finished take that can be sent survives leaving the screen. Before the camera has opened,
     * for example during the permission flow, the activity is also kept.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen after the camera has opened without a sendable clip closes it.
        // onDestroy then removes the files.
        if (buttonSend.getVisibility() != View.VISIBLE && layoutDone) {
            finish();
        }
    }

    /**
     * Tears down in dependency order: threads and recorder first, then the camera, then the media
     * player. Files are deleted only if nothing was sent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseRecorder();
        // 释放摄像头
        if (cameraView.camera != null) {
            cameraView.stopPreview();
            cameraView.camera.setPreviewCallback(null);
            cameraView.camera.release();
            cameraView.camera = null;
        }
        stopPreview();

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // A clip that was recorded but never sent does not stay in storage.
        if (videoPath != null && !isSent) {
            File file = new File(videoPath);
            if (file.exists()) {
                file.delete();
            }
        }
        if (thumbnailPath != null && !isSent) {
            File file = new File(thumbnailPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }


    //定时器线程，记录录制的时长
    final class ElapsedTimeRunnable implements Runnable {
        /**
         * Start of the current 500 ms blink period of the recording indicator. It is separate from
         * the activity's own startTime field.
         */
        private long startTime = System.currentTimeMillis();
        /**
         * Pattern "##0" prints whole seconds, rounding half-even: 3.45 s prints "3".
         */
        private DecimalFormat timeFormat = new DecimalFormat("##0");
        private boolean stopped = false;
        /**
         * Built when the runnable is constructed in startRecording on the UI thread, so these
         * messages are handled there. The worker only counts time and posts messages.
         */
        private Handler tickHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Ticks that arrive after the take ended change nothing, which keeps a
                        // late tick from redrawing the progress bar.
                        if (isRecording) {
                            // Clamping makes the equality test below exact. A count of 8030 ms
                            // becomes 8000 and stops the take.
                            if (recordTimeMs >= maxTimeMs) {
                                recordTimeMs = (int) maxTimeMs;
                            }
                            updateProgress(recordTimeMs);
                            textViewRecording.setText(timeFormat.format(recordTimeMs / 1000f) + "\"");
                            if (recordTimeMs == maxTimeMs) {
                                stopRecording();
                            }
                        } else {
                            return false;
                        }
                        // The recording dot toggles at most once per 500 ms, so it blinks
                        // regardless of the 50 ms tick.
                        if (System.currentTimeMillis() - startTime >= 500) {
                            startTime = System.currentTimeMillis();
                            imageViewRecording.setVisibility(imageViewRecording.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                        }
                        break;
                    case 2:
                        imageViewRecording.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        /**
         * Counts time in 50 ms sleeps while the take lasts, adding only the sleeps measured while
         * capture is on. After the loop, message 2 leaves the dot visible.
         */
        @Override
        public void run() {
            long deltaTimeNanos;
            // Reset at the start of each take. The send button's VIDEO_TIME reads this same
            // counter after the take.
            recordTimeMs = 0;
            while (isRecording) {
                deltaTimeNanos = System.nanoTime();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
                if (isCapturing) {
                    deltaTimeNanos = System.nanoTime() - deltaTimeNanos;
                    // Measured sleep in whole milliseconds, truncated. For example, 50,800,000 ns
                    // adds 50.
                    recordTimeMs = (int) (recordTimeMs + (deltaTimeNanos / (1000L * 1000L)));
                    tickHandler.sendEmptyMessage(1);
                }
            }
            tickHandler.sendEmptyMessage(2);
        }
    }


    //麦克风线程，录制声音，并写入到recorder录制器中
    final class AudioRecordRunnable implements Runnable {
        // audio
        int bufferSize = AudioRecord.getMinBufferSize(
                8000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 3;
        /**
         * Mono 16-bit PCM at 8000 Hz, matching the recorder's sample rate and single channel. It
         * is created when the runnable is constructed, which needs the microphone permission.
         */
        private final AudioRecord audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                8000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
        );
        /**
         * The array has bufferSize shorts, and each read asks for up to that many samples.
         */
        short[] samples = new short[bufferSize];

        @Override
        public void run() {
            if (audioRecord != null) {
                // A microphone that failed to initialise ends the thread at once, and the take
                // continues without audio.
                if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    audioRecord.release();
                    return;
                }
                // Set the thread priority
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                audioRecord.startRecording();
                int readCount = 0;
                while (audioRunning) {
                    readCount = audioRecord.read(samples, 0, samples.length);
                    // Samples are read continuously but written only while capturing, so audio and
                    // video pause together.
                    if (readCount > 0 && isRecording && isCapturing) {
                        ShortBuffer samplesBuffer = ShortBuffer.wrap(samples, 0, readCount);
                        recordSamples(samplesBuffer);
                    }

                }
                // Stop and release happen once the loop ends, so each take's AudioRecord is
                // released before ThumbnailTask's join returns.
                audioRecord.stop();
                audioRecord.release();
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            }
        }

        /**
         * Writes on the recorder's own monitor, and only while the recorder is not null. Errors
         * from the recorder are ignored.
         */
        private void recordSamples(ShortBuffer samples) {
            try {
                if (recorder != null) {
                    synchronized (recorder) {
                        recorder.recordSamples(samples);
                    }
                }
            } catch (FrameRecorder.Exception e) {
            }
        }
    }

    /**
     * True while a permission request or its retry dialog is open. onStart checks it so it does
     * not request again.
     */
    boolean permissionPending = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        VideoRecorderPermissions.onPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Generated code calls this once both permissions are granted. adjustPreviewLayout then sizes
     * the views and opens the camera, only on the first grant.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    final void onCameraPermissionGranted() {
        permissionPending = false;
        adjustPreviewLayout();
    }

    /**
     * Generated code calls this when the user denies. The non-cancellable dialog offers exit or a
     * new request, and retry marks the request as pending again.
     */
    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    private void showPermissionRationale() {
        permissionPending = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("提示");
        builder.setMessage("您必须允许本应用访问摄像头和麦克风,否则本功能将无法正常运行");
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionPending = true;
                VideoRecorderPermissions.checkAndRequestPermissions(VideoRecorderActivity.this);
            }
        });
        builder.create().show();
    }

    /**
     * Generated code calls this for a permanent denial. The user can exit or open this app's
     * system settings page, and onStart asks again on return.
     */
    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    private void showPermissionDenied() {
        permissionPending = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("提示");
        builder.setMessage("摄像头和麦克风权限被禁止,应用无法正常运行，请前往设置界面打开相关权限");
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The package: URI opens the details page for this app, where both permissions can
                // be granted by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
        builder.create().show();
    }
}
