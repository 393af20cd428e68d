/*
 * Records one voice clip to a file in a bottom-sheet dialog and lets the user play it back. On
 * Done it renames the file after its MD5 hash, queues an upload, and reports the duration and hash
 * to AddAudioListener. AudioRecordCallback writes the elapsed time and peak level into the shared
 * durationMs and level fields. A Timer posts message 1 every TIMER_DELAY ms to the handler. While
 * recording, the handler lowers the level and stores it in amplitudes; during playback it replays
 * those values. refreshButtons derives all button states from isRecording(), playing and
 * durationMs.
 */
package com.beltatra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.audio.AudioRecorder;
import com.beltatra.banbi.R;
import com.beltatra.helper.DurationFormat;
import com.beltatra.model.BroadcastActions;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.SoundAlert;
import com.beltatra.session.VoicePlaybackManager;
import com.beltatra.util.LoadingDialogManager;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.HashUtils;
import com.beltatra.view.MaskImageView;
import com.beltatra.webrtckit.WebRTCAudioDevice;
import com.beltatra.webrtckit.WebRTCAudioManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

// 此类是添加语音，包含了录制的主要过程和设置部分
public final class AddAudioDialog extends Dialog {

    // UI控件
    private MaskImageView hudImage;
    private ImageView recordingImage;
    private Button recordButton;
    private Button playButton;
    private Button cancelButton;
    private Button doneButton;
    private TextView statusText;

    /**
     * Path of the recording. It is set on the first start and reused for every later take. The
     * play button and the playback-stopped broadcast both match against this string.
     */
    private String filePath;
    /**
     * True from the moment Done is pressed. While set, every button click returns at once. The
     * upload result only reaches the listener if this is still true, and the back-key cancel
     * clears it.
     */
    private boolean uploading;
    Context context;

    private AudioRecorder recorder = null;
    private boolean playing;

    /**
     * HUD levels stored once per timer tick while a falling level is above zero during recording,
     * then replayed one per tick during playback. AudioRecordCallback.onStart clears it, and it is
     * package-visible for that reason.
     */
    List<Float> amplitudes = new ArrayList<Float>();
    /**
     * Index of the next stored amplitude to replay. startTimer resets it to 0 each time recording
     * or playback begins.
     */
    private int playIndex = 0;

    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Tracks whether this dialog holds the wake lock, so setWakeLockHeld never acquires twice or
     * releases a lock it does not hold.
     */
    private boolean wakeLockHeld = false;

    public AddAudioListener listener;

    /**
     * Wait dialog shown during the upload. Its refCount counts how many times it was requested.
     */
    private LoadingDialogManager uploadHolder = new LoadingDialogManager();

    /**
     * Starts at -TIMER_DELAY, so on the first tick (durationMs 0) the difference is already 200
     * and the handler records 0.
     */
    private int lastDurationMs;

    private WebRTCAudioManager audioManager = null;


    /**
     * Runs on the Timer's background thread, so it does no UI work itself. It only posts message 1
     * to handler, which updates views on the handler's thread.
     */
    class RecordTimerTask extends TimerTask {

        @Override
        public void run() {
            handler.obtainMessage(1).sendToTarget();
        }
    }

    private AddAudioListener getListener() {
        return listener;
    }

    private void setListener(AddAudioListener listener) {
        this.listener = listener;
    }

    /**
     * onCancelled fires from the Cancel button or the back key. onAudioAdded fires only after a
     * successful upload, with the duration in whole seconds and the file's MD5.
     */
    public interface AddAudioListener {
        void onCancelled();

        void onAudioAdded(float duration, String md5Code);
    }

    float level = 0; // 最大10000
    /**
     * Elapsed recording time in ms, written by AudioRecordCallback.onLevel. It drives the 500 ms
     * playback threshold, the 10 minute cap, and the time shown in statusText.
     */
    int durationMs;
    private BroadcastReceiver receiver;
    /**
     * Playback position, estimated by adding TIMER_DELAY per tick instead of asking the player,
     * and clamped to durationMs.
     */
    private int playedMs;

    public AddAudioDialog(final Context context) {
        super(context, R.style.bottomDialog);

        this.context = context;

    }

    public final static int TIMER_DELAY = 200; // 每隔一段时间去更新图像和声音，毫秒为单位

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // The layout is inflated through an Activity, so the Context passed to the constructor
        // must be an Activity or this cast throws.
        Activity activity = (Activity) context;

        View rootView = activity.getLayoutInflater().inflate(R.layout.dialog_add_audio, null);
        // 添加进入动画
        rootView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.popup_menu_bottom_enter));

        setContentView(rootView);

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Outside taps do not close the dialog. The back key still cancels it, which runs the
        // OnCancelListener set below.
        setCanceledOnTouchOutside(false);
        setCancelable(true);

        powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                "Add Audio Lock");
        // With reference counting off, a single release frees the lock no matter how many acquires
        // came before. wakeLockHeld still keeps acquire and release paired.
        wakeLock.setReferenceCounted(false);

        recordingImage = (ImageView) rootView.findViewById(R.id.image_recording);
        hudImage = (MaskImageView) rootView.findViewById(R.id.image_hud);

        recordButton = (Button) rootView.findViewById(R.id.button_record);
        playButton = (Button) rootView.findViewById(R.id.button_play);
        doneButton = (Button) rootView.findViewById(R.id.button_done);
        cancelButton = (Button) rootView.findViewById(R.id.button_cancel);
        statusText = (TextView) rootView.findViewById(R.id.text_status);

        recordingImage.setColorFilter(0xffaaaaaa);

        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (uploading)
                    return;

                if (!isRecording()) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (uploading)
                    return;

                if (playing) {
                    VoicePlaybackManager.getInstance().stopPlayback();
                    playing = false;
                } else {
                    // Plays the recorded file on the music stream. startTimer resets playIndex and
                    // playedMs, so the HUD replays the stored amplitudes and the time counts up
                    // from zero.
                    VoicePlaybackManager.getInstance().play(context, "", new File(filePath), AudioManager.STREAM_MUSIC);
                    playing = true;
                    startTimer();
                }
                refreshButtons();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (uploading)
                    return;

                // dismiss() does not trigger the OnCancelListener, so onCancelled is reported
                // once, here. The dismiss listener then stops any recording and frees resources.
                uploadHolder.dismissWaitDialog();

                if (listener != null) {
                    listener.onCancelled();
                }

                dismiss();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (uploading)
                    return;

                if (playing) {
                    VoicePlaybackManager.getInstance().stopPlayback();
                    playing = false;
                }

                // 显示等待框，按次数计数
                LoadingDialogManager holder = uploadHolder;
                Context ctx = getContext();
                String message = getContext().getString(R.string.add_audio_uploading);
                // The wait dialog is created lazily. If it is not on screen, a leftover refCount
                // is reset to 0 so it is shown again. It is shown only when the count is 0, and
                // every press adds one.
                if (holder.dialog == null) {
                    holder.dialog = LoadingDialog.create(ctx, message == null ? ctx.getString(R.string.please_waiting_process) : message);
                }
                if (!holder.dialog.isShowing()) {
                    holder.refCount = 0;
                }
                if (holder.refCount == 0) {
                    holder.dialog.show();
                }
                holder.refCount++;
                uploading = true;

                File original = new File(filePath);
                File newName = null;

                // The file is renamed to the voice path for its hash only when md5File returns a
                // 32-character string. Otherwise newName stays null and the nested checks below
                // skip the upload.
                final String md5 = HashUtils.md5File(original.getPath());
                if (md5 != null && md5.length() == 32) {
                    newName = AppStorage.getInstance().getVoiceFile(md5);
                    original.renameTo(newName);
                }

                if (newName != null)
                if (md5 != null) {
                    // The upload is queued under a fresh random UUID with the MD5 upload type. The
                    // hash is passed in several argument slots of addUploadTask.
                    IMClientApplication.getApiHelper().addUploadTask(0, false, UUID.randomUUID().toString(), md5, null, md5, null, newName.getPath(), null, ApiHelper.UploadType.MD5, new ApiHelper.ResultCallback() {
                        @Override
                        public boolean onResult(boolean success, int code, JSONObject returnData) {
                            if (success) {
                                if (uploading && listener != null) {
                                    // Integer division reports whole seconds, e.g. 2900 ms gives
                                    // 2. The dialog and wait dialog are closed whether the upload
                                    // succeeded or not.
                                    listener.onAudioAdded(durationMs / 1000, md5);
                                }
                            }
                            dismiss();
                            uploadHolder.dismissWaitDialog();
                            return true;
                        }
                    });
                }
            }
        });

        // Back-key path: clearing uploading stops a late upload result from calling onAudioAdded.
        // Then the wait dialog closes and the listener hears the cancel.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                uploading = false;
                uploadHolder.dismissWaitDialog();

                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every way out of the dialog ends here. It stops the recorder, releases the wake
                // lock, and cancels the Timer itself rather than just the task.
                if (isRecording()) {
                    stopRecording();
                }

                setWakeLockHeld(false);

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                // Pairs with the registration at the end of onCreate.
                getContext().unregisterReceiver(receiver);
            }
        });

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a stop broadcast whose file name extra equals filePath resets playing.
                // refreshButtons then cancels the timer task and shows the total duration.
                if (intent.getAction().equals(BroadcastActions.voicePlayStopped())) {
                    if (intent.getStringExtra(BroadcastActions.voicePlayFileName()).equals(filePath)) {
                        playing = false;
                        refreshButtons();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.voicePlayStopped());

        getContext().registerReceiver(receiver, filter);
    }

    private boolean isRecording() {
        return recorder != null && recorder.isRunning();
    }

    /**
     * Play and Done are enabled only when not recording and at least 500 ms was recorded. Example:
     * durationMs 400 keeps both disabled and shows the start prompt; durationMs 1500 enables both
     * and shows the formatted 1 second once idle. When neither recording nor playing, the timer
     * task is cancelled and the HUD drops to its base size.
     */
    final void refreshButtons() {
        recordButton.setSelected(isRecording());
        if (!isRecording())
            updateHud(0);
        playButton.setEnabled(!isRecording() && durationMs >= 500);
        if (!playButton.isEnabled() && !isRecording()) {
            statusText.setText(R.string.add_audio_click_to_start_record);
        }
        playButton.setText(playing ? R.string.add_audio_stop : R.string.add_audio_play);
        doneButton.setEnabled(playButton.isEnabled());

        if (!isRecording() && !playing) {
            if (timerTask != null) { // 停掉定时器
                timerTask.cancel();
                timerTask = null;
            }
            updateHud(0);
            if (playButton.isEnabled()) {
                statusText.setText(DurationFormat.formatDuration(durationMs / 1000));
            }
        }
    }

    /**
     * Idempotent in both directions: repeated calls with the same value do nothing.
     */
    private void setWakeLockHeld(boolean held) {
        if (held) {
            if (!wakeLockHeld) {
                wakeLock.acquire();
                wakeLockHeld = true;
            }
        } else {
            if (wakeLockHeld) {
                wakeLock.release();
                wakeLockHeld = false;
            }
        }
    }

    private Timer timer;
    private RecordTimerTask timerTask;

    private void startRecording() {
        // Any previous audio session is closed before a new one is created. It is set up with the
        // earpiece device and in-call mode, and its Runnable callback does nothing.
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        audioManager = WebRTCAudioManager.create(context, new Runnable() {
            @Override
            public void run() {

            }
        }, null);
        audioManager.init(false, WebRTCAudioDevice.EARPIECE, AudioManager.STREAM_MUSIC, 0, 0, AudioManager.MODE_IN_CALL, true);

        // Every take before Done uses the voice path for the same fixed key, so a new recording
        // overwrites the previous one.
        if (filePath == null) {
            filePath = AppStorage.getInstance().getVoicePath("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        }

        if (hudImage != null) {
            hudImage.setColorFilter(0xff22c602);
            hudImage.setPercent(0);
        }

        level = 0;
        durationMs = 0;
        lastDurationMs = -TIMER_DELAY;


        // One recorder is created per dialog and reused. Its listener is replaced on each start so
        // callbacks go to a fresh AudioRecordCallback.
        if (recorder == null) {
            recorder = new AudioRecorder(filePath);
        }
        recorder.listener = new AudioRecordCallback(AddAudioDialog.this);

        VoicePlaybackManager.getInstance().stopPlayback();

        // Running is set before the thread starts, so isRecording() is already true for the click
        // handler and refreshButtons when this method returns.
        recorder.setRunning(true);
        recorder.prepare();

        Thread t = new Thread(recorder);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();

        startTimer();
        setWakeLockHeld(true);
    }


    /**
     * One Timer is reused. An old task is cancelled first so two tasks never post ticks at once.
     * Both counters restart at 0 for recording and playback alike.
     */
    private void startTimer() {
        if (timer == null)
            timer = new Timer();
        if (timerTask != null)
            timerTask.cancel();
        timerTask = new RecordTimerTask();
        timer.schedule(timerTask, TIMER_DELAY, TIMER_DELAY);
        playedMs = 0;
        playIndex = 0;
    }


    // 以指定比例显示HUD图像
    void updateHud(float level) {
        // Maps level 0–10000 to a mask of 0.2–1.2. Example: level 5000 gives 0.7, and level 0
        // leaves a base of 0.2.
        hudImage.setPercent(0.2f + level / 10000f);
    }

    /**
     * Sets the same starting values that startRecording applies before a new take.
     */
    private void resetState() {
        if (filePath == null) {
            filePath = AppStorage.getInstance().getVoicePath("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        }
        if (hudImage != null) {
            hudImage.setColorFilter(0xff22c602);
            hudImage.setPercent(0);
        }

        level = 0;
        durationMs = 0;
        lastDurationMs = -TIMER_DELAY;
    }

    private void stopRecording() {
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        // Buttons are refreshed only if the recorder was running. By then isRecording() is already
        // false, so Play and Done can enable.
        if (recorder != null && recorder.isRunning()) {
            recorder.setRunning(false);
            refreshButtons();
        }
        // Only the task is cancelled; the Timer is kept for the next start and is cancelled on
        // dismiss.
        if (timerTask != null) { // 停掉定时器
            timerTask.cancel();
            timerTask = null;
        }

        setWakeLockHeld(false);
    }


    /**
     * Created with the dialog, so it uses the Looper of the thread that built the dialog. The
     * Timer's ticks are therefore handled there.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // Playback branch: one stored amplitude per tick. Once they run out, the HUD
                    // stays at its base size.
                    if (playing) {
                        if (playIndex < amplitudes.size()) {
                            level = amplitudes.get(playIndex);
                            playIndex++;
                            updateHud(level);
                        } else {
                            updateHud(0);
                        }

                        // Example: durationMs 1300 shows 200, 400 … 1200 ms, then 1400 is clamped
                        // to 1300.
                        playedMs += TIMER_DELAY;
                        if (playedMs > durationMs)
                            playedMs = durationMs;
                        statusText.setText(DurationFormat.formatDuration(playedMs / 1000));
                    } else {
                        // The peak set by onLevel falls 1000 per tick, so a full 10000 reaches 0
                        // after 10 ticks (2 s). Each non-zero step is stored for playback.
                        if (level > 0) { // 电平逐步回落并记录
                            level -= 1000;
                            if (level < 0) level = 0;

                            updateHud(level);
                            amplitudes.add(level);
                        }

                        if (Math.abs(durationMs - lastDurationMs) >= TIMER_DELAY) {
                            lastDurationMs = durationMs;
                        }

                        statusText.setText(DurationFormat.formatDuration(durationMs / 1000));

                        // Recording stops automatically at 600000 ms (10 minutes), with a short
                        // vibration and a warning sound.
                        if (durationMs >= 10 * 60 * 1000) {
                            stopRecording();

                            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                            SoundAlert.getInstance().play(getContext(), SoundAlert.SoundEvent.VOICE_TOO_LONG);
                        }
                    }

                    break;
            }
            // Returning false tells the Handler the message was not fully handled by this
            // callback.
            return false;
        }
    });
}
