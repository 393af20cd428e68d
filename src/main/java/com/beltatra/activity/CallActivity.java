/*
 * Runs one audio or video call screen. The launching intent picks outgoing or incoming; the screen
 * then sets up ringing, vibration, audio routing and a WebRTCAppClient. Once the GL view is ready
 * and camera and microphone permission is granted, HANDLE_WEBRTC_READY creates the renderers and
 * starts signaling. WebRTC callbacks for ICE state, acceptance and tracks move callState to
 * TargetAnswering, which starts the duration timer and the video layout. Hangup from the button, a
 * broadcast, the 90-second timeout, a disconnect or onDestroy goes through hangup or
 * onRemoteHangup into finishCall, which releases media and finishes the activity. uiHandler
 * carries work onto the main thread, and callState, the renderer and track fields and
 * callStartTime are read and written by all these paths.
 */
package com.beltatra.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.helper.DurationFormat;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.session.CallManager;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.DensityUtils;
import com.beltatra.view.CircleImageView;
import com.beltatra.view.SwitchImageButton;
import com.beltatra.webrtckit.WebRTCAppClient;
import com.beltatra.webrtckit.WebRTCAppClientState;
import com.beltatra.webrtckit.WebRTCAudioDevice;
import com.beltatra.webrtckit.WebRTCAudioManager;
import com.beltatra.webrtckit.WebRTCOnAppClientEvents;
import com.beltatra.webrtckit.WebRTCPeerConnectionParameters;
import com.beltatra.webrtckit.WebRTCRoomInformation;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoTrack;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * Marks the activity for PermissionsDispatcher, whose annotated methods below receive the granted,
 * denied and never-ask-again outcomes for the camera and microphone request.
 */
@RuntimePermissions
public class CallActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnTouchListener, WebRTCOnAppClientEvents {

    private static final String TAG = "CallActivity";

    private RelativeLayout mainLayout;
    private RelativeLayout topLayout;
    private SwitchImageButton switchCameraButton;
    private SwitchImageButton scalingButton;
    private TextView targetNameText;
    private TextView statusText;
    private CircleImageView userImage;
    private ImageView userImageBorder;
    private RelativeLayout bottomLayout;
    private SwitchImageButton speakerButton;
    private SwitchImageButton muteButton;
    private LinearLayout hangupLayout;
    private LinearLayout answeringLayout;
    private ImageButton answeringButton;
    private ImageButton hangupButton;
    private TextView earphoneHint;

    /**
     * The GL surface on which VideoRendererGui draws both the remote and the local picture; the
     * permission request waits until this view reports ready.
     */
    private GLSurfaceView glView;
    private ImageView noVideoView;
    private VideoRenderer.Callbacks localRenderer;
    private VideoRenderer.Callbacks remoteRenderer;
    /**
     * The scaling used by the remote renderer and by the full-screen local preview. It starts as
     * SCALE_ASPECT_FILL in onCreate and is recomputed from the remote frame's orientation or
     * flipped by the scaling button.
     */
    private RendererCommon.ScalingType scalingType;
    private WebRTCPeerConnectionParameters peerParams;
    private VideoRenderer localVideoRenderer;
    private VideoRenderer remoteVideoRenderer;
    private VideoTrack localTrack;
    private VideoTrack remoteTrack;
    /**
     * Set once permission has been granted, so onStart does not ask again when the activity
     * returns to the foreground.
     */
    private boolean permissionPending = false;
    /**
     * Set by the VideoRendererGui.setView callback; onStart only requests permission after this is
     * true.
     */
    private boolean rendererReady = false;
    /**
     * True only while a remote track has a renderer attached; updateVideoLayout then shrinks the
     * local preview to the corner.
     */
    private boolean remoteVideoReady;
    /**
     * True while a permission request is outstanding, so onStart does not start a second one. It
     * has package access so RationaleRetryListener can set it.
     */
    boolean waitingPermission = false;
    private long createTime = 0;
    private WebRTCAppClient appClient;
    /**
     * Set when ICE reports CONNECTED or COMPLETED; onConnected does nothing until this is true.
     */
    private boolean iceConnected = false;
    private int cameraCount = 0;

    private CallState callState;
    private Boolean isCaller;
    private boolean isIncoming = false;
    /**
     * Set when the user answers or the connection completes; until then an incoming call hides the
     * mute and speaker buttons.
     */
    private boolean answered = false;
    private long targetId;
    /**
     * For an incoming call, the CallManager's current call message captured at setup. It is
     * matched against hangup broadcasts and announced as changed in finishCall; for outgoing calls
     * it stays null.
     */
    private Message2 pendingCall;
    private WebRTCAudioManager audioManager = null;
    private CallManager callManager;

    /**
     * MyCalling and CallMe are the starting states for outgoing and incoming calls; MyAnswering
     * follows a local answer; TargetAnswering marks a live connection; MyHangup and TargetHangup
     * end the call and make later hangup paths return early.
     */
    enum CallState {MyCalling, CallMe, MyAnswering, TargetAnswering, MyHangup, TargetHangup}
    private CallManager.MediaType mediaType;
    private MediaPlayer ringPlayer;
    private Timer timer;
    /**
     * Millisecond timestamp of the first connection, or -1 before that and after stopTimer. A
     * positive value also enables tapping to hide the controls.
     */
    private long callStartTime = -1;
    /**
     * Whether the top and bottom bars are shown; the local preview's y position (8 or 1 percent)
     * follows it.
     */
    private boolean controlsVisible = true;
    /**
     * True while the 200 ms bar slide runs; further toggle requests are dropped until the bottom
     * animation ends.
     */
    private boolean animating = false;

    /**
     * Message codes switched on by uiHandler; timeouts, touches, permission results and frame-size
     * changes post these so the work runs on the handler's thread.
     */
    private static final int HANDLE_WEBRTC_READY = 0;
    private static final int HANDLE_HANGUP = 1;
    private static final int HANDLE_DELAY_HANGUP = 2;
    private static final int HANDLE_REMOTE_VIDEO_SIZE_CHANGED = 3;
    private static final int HANDLE_SHOW_OR_HIDE_CONTROLS = 4;

    /**
     * Built in a field initializer, so it uses the looper of the thread that creates the activity.
     * The callback returns false on every path, so the Handler's own handleMessage is also invoked
     * after it.
     */
    final Handler uiHandler = new Handler(new Handler.Callback() {

        // Size of the last remote frame, with width and height swapped for 90 and 270 degree
        // rotation; -1 until the first frame arrives.
        private int frameWidth = -1;
        private int frameHeight = -1;

        @Override
        public final boolean handleMessage(Message message) {
            switch (message.what) {
                case HANDLE_WEBRTC_READY:
                    DebugLog.d();

                    // Coordinates are percentages of the GL view. The remote picture covers 0,0 to
                    // 100,100, and the local preview is also created full-screen and mirrored
                    // while the call connects.
                    remoteRenderer = VideoRendererGui.create(REMOTE_X, REMOTE_Y,
                            REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);

                    localRenderer = VideoRendererGui.create(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                            LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);

                    // The renderer event posts HANDLE_REMOTE_VIDEO_SIZE_CHANGED instead of
                    // changing views directly, so scaling and layout are decided on the handler's
                    // thread.
                    VideoRendererGui.setRendererEvents(remoteRenderer, new RendererCommon.RendererEvents() {

                        @Override
                        public final void onFirstFrameRendered() {

                        }

                        @Override
                        public final void onFrameResolutionChanged(int w, int h, int i2) {
                            // A rotated frame is stored with its axes swapped. For example,
                            // 640x480 at rotation 90 is stored as width 480 and height 640, which
                            // counts as a portrait frame.
                            if (i2 == 0 || i2 == 180) {
                                frameWidth = w;
                                frameHeight = h;
                            } else {
                                frameWidth = h;
                                frameHeight = w;
                            }
                            String s = "onFrameResolutionChanged w=" + w + " h=" + h + " i2=" + i2;
                            DebugLog.d();

                            Message message = new Message();
                            message.what = HANDLE_REMOTE_VIDEO_SIZE_CHANGED;
                            uiHandler.sendMessage(message);
                        }
                    });

                    // appClient is null once finishCall has run, and then no signaling starts. The
                    // local media stream is created before call or join so it exists when
                    // negotiation begins; outgoing calls dial the target id as text and incoming
                    // calls join with an empty room name.
                    if (appClient != null) {

                        appClient.createLocalMediaStream();

                        switch (callState) {

                            case MyCalling:
                                appClient.call(String.valueOf(targetId));
                                break;
                            case CallMe:
                                appClient.join("");
                                break;
                        }
                    }
                    break;

                // Posted by the 90-second timeout; a call that has been answered or connected is
                // not hung up.
                case HANDLE_DELAY_HANGUP:
                    //通话中不挂断
                    if(callState == CallState.MyAnswering || callState == CallState.TargetAnswering) return false;
                    hangup();
                    break;

                // The remote frame is filled when its orientation matches the screen's and fitted
                // when it does not. For example, a portrait screen with a 1280x720 frame gets
                // SCALE_ASPECT_FIT and the button off, while a 720x1280 frame gets
                // SCALE_ASPECT_FILL and the button on. Nothing happens before a frame size is
                // known.
                case HANDLE_REMOTE_VIDEO_SIZE_CHANGED:
                    if(frameWidth <= 0 || frameHeight <= 0) return false;
                    boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    if(isLandscape) {
                        DebugLog.d();
                        if(frameWidth > frameHeight) {
                            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                            scalingButton.setStatus(SwitchImageButton.SwitchState.on);
                        }else {
                            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                            scalingButton.setStatus(SwitchImageButton.SwitchState.off);
                        }
                    }else {
                        DebugLog.d();
                        if(frameWidth > frameHeight) {
                            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                            scalingButton.setStatus(SwitchImageButton.SwitchState.off);
                        }else  {
                            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                            scalingButton.setStatus(SwitchImageButton.SwitchState.on);
                        }
                    }
                    updateVideoLayout();
                    break;

                // The bars can only be toggled after the call has connected (callStartTime
                // positive) and while no slide is running.
                case HANDLE_SHOW_OR_HIDE_CONTROLS:
                    if(animating) return false;
                    if(callStartTime <= 0) return false;
                    animating = true;
                    controlsVisible = !controlsVisible ? true : false;

                    // Showing slides the top bar from minus its height to 0; hiding goes from 0 to
                    // minus its height. fillAfter keeps the bar at the end position after the 200
                    // ms run.
                    TranslateAnimation topAnimation = new TranslateAnimation(0, 0,
                        controlsVisible ? -topLayout.getHeight() : 0 ,
                        controlsVisible ? 0 : -topLayout.getHeight());
                    topAnimation.setDuration(200);
                    topAnimation.setFillAfter(true);
                    topAnimation.setFillBefore(true);
                    topLayout.startAnimation(topAnimation);

                    // The bottom bar slides by its own height in the opposite direction, down to
                    // hide and up to show.
                    TranslateAnimation bottomAnimation = new TranslateAnimation(0, 0,
                            controlsVisible ? bottomLayout.getHeight() : 0 ,
                            controlsVisible ? 0 : bottomLayout.getHeight());
                    bottomAnimation.setDuration(200);
                    bottomAnimation.setFillAfter(true);
                    bottomAnimation.setFillBefore(true);
                    // Only the bottom animation has a listener. It clears animating and re-lays
                    // out the video, so the local preview moves to the y position for the new
                    // controlsVisible value.
                    bottomAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animating = false;
                            updateVideoLayout();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    bottomLayout.startAnimation(bottomAnimation);

                    break;
            }
            return false;
        }
    });

    /**
     * Runs when both permissions are granted: it clears the waiting flag, records the grant for
     * onStart, and posts HANDLE_WEBRTC_READY to create renderers and start signaling.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    final void onAvPermissionsGranted() {
        waitingPermission = false;
        permissionPending = true;

        runStartAction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The generated dispatcher routes the result to onAvPermissionsGranted,
        // onAvPermissionsDenied or onAvPermissionsNeverAskAgain.
        AvPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * The dialog cannot be dismissed; the user either leaves the call with finish or asks again,
     * which sets waitingPermission before the new request so onStart does not duplicate it.
     */
    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    private void onAvPermissionsDenied() {
        waitingPermission = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
// 设置对话框标题
        builder.setTitle("提示");
// 设置对话框内容
        builder.setMessage("您必须允许本应用访问摄像头和麦克风,否则本功能将无法正常运行");
// 设置取消按钮
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
// 设置对话框的按钮
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                waitingPermission = true;
                AvPermissionHelper.requestAvPermissions(CallActivity.this);
            }
        });
// 生产对话框
        AlertDialog ad = builder.create();
// 显示对话框
        ad.show();
    }

    /**
     * With the permission permanently refused, the call cannot continue; the positive button opens
     * this app's system details page and finishes the activity in either case.
     */
    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    private void onAvPermissionsNeverAskAgain() {
        waitingPermission = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
// 设置对话框标题
        builder.setTitle("提示");
// 设置对话框内容
        builder.setMessage("摄像头和麦克风权限被禁止,应用无法正常运行，请前往设置界面打开相关权限");
// 设置取消按钮
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
// 设置对话框的按钮
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
                finish();
            }
        });
// 生产对话框
        AlertDialog ad = builder.create();
// 显示对话框
        ad.show();
    }

    /**
     * Rotation re-runs the frame-size decision through uiHandler, which reads the new orientation
     * itself and picks fill or fit again.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        isLandscape = !isLandscape;
        Message message = new Message();
        message.what = HANDLE_REMOTE_VIDEO_SIZE_CHANGED;
        uiHandler.sendMessage(message);
    }

    /**
     * Flips between fill and fit and re-lays out; the scaling button's icon is not changed here,
     * while onClick toggles it separately.
     */
    private void toggleScaling() {
        scalingType = (scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL ?
                RendererCommon.ScalingType.SCALE_ASPECT_FIT : RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        updateVideoLayout();
    }

    /**
     * Registers the three call broadcasts that handleBroadcast reacts to.
     */
    @Override
    protected final void configureIntentFilter(IntentFilter filter) {
        filter.addAction(BroadcastActions.callHangup());
        filter.addAction(BroadcastActions.callCalling());
        filter.addAction(BroadcastActions.callError());
    }

    @Override
    protected final void onDelayedTask() {

    }

    @Override
    protected final void handleBroadcast(Intent intent) {
        String s = "onBroadcastReceiver " + intent;
        DebugLog.d();

        // A hangup broadcast ends this call when there is no captured incoming call, no current
        // call, or the current call has the same messageId; a hangup for a different call is
        // ignored. The state check keeps finishCall from running twice.
        if (BroadcastActions.callHangup().equals(intent.getAction())) {
            Message2 msg = CallManager.getInstance().currentCall;
            if(pendingCall == null || msg == null || msg.messageId == this.pendingCall.messageId) {
                if (this.callState != CallState.MyHangup && this.callState != CallState.TargetHangup) {
                    this.callState = CallState.TargetHangup;
                    finishCall();
                }
            }
        }

        if (BroadcastActions.callCalling().equals(intent.getAction())) {

        }

        // The error id is used as a string resource; the default 0 means no toast. The call is
        // then hung up locally, which also sends the hangup signal.
        if (BroadcastActions.callError().equals(intent.getAction())) {
            int errorId = intent.getIntExtra(BroadcastActions.callErrorId(), 0);
            if(errorId > 0) Toast.makeText(this, errorId, Toast.LENGTH_SHORT).show();
            hangup();
        }
    }

    /**
     * Only replaces the stored intent so later getIntent calls see it; the running call is not
     * restarted here.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
        String s = "onNewIntent" + intent;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //连接中
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;

    //连接后
    private static final int LOCAL_X_CONNECTED = 72;
    private static final int LOCAL_Y_CONNECTED = 8;
    private static final int LOCAL_Y_CONNECTED_FULL = 1;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;

    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    /**
     * Notification id shared by showCallNotification and cancelNotification, so the latter removes
     * exactly the call notification.
     */
    private static final int NOTIFY_ID_CALL = 10;
    /**
     * A partial wake lock held between onStart and onStop; the screen itself is kept on by the
     * window flag set in onCreate.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * True only while a repeating vibration pattern runs, so stopRingtone knows it must cancel the
     * vibrator.
     */
    private boolean vibrating = false;

    /**
     * Creates and acquires a lock only when none is held, so repeated calls never stack holds;
     * releaseWakeLock drops it and clears the field so it can be acquired again.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "immsg:CallActivity");
            if (wakeLock != null)
                wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * The same local-stream-then-call-or-join steps that HANDLE_WEBRTC_READY performs after it
     * creates the renderers.
     */
    private void startSignaling() {
        if (appClient == null) return;
        appClient.createLocalMediaStream();
        switch (callState) {
            case MyCalling:
                appClient.call(String.valueOf(targetId));
                break;
            case CallMe:
                appClient.join("");
                break;
        }
    }

    /**
     * Re-runs the intent-driven setup: the role comes from call_type, the 90-second timeout
     * restarts, the role-specific setup runs, and a new appClient is built. Any call_type other
     * than "callMe" counts as outgoing, and the extra must be present because equals is called on
     * it.
     */
    private void initCallFromIntent(){
        Intent intent = getIntent();
        isCaller = !intent.getStringExtra("call_type").equals("callMe");

        callState = isCaller ? CallState.MyCalling : CallState.CallMe;

        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }

        // Fires after 90000 ms (90 s) and only acts if the call is still ringing out as MyCalling.
        // It posts HANDLE_DELAY_HANGUP so the handler checks the state again before hanging up.
        timeoutTask = new DebounceTask() {
            @Override
            protected void onTriggered() {
                if (callState == CallState.MyCalling) {
                    Message message = new Message();
                    message.what = HANDLE_DELAY_HANGUP;
                    uiHandler.sendMessage(message);
                }
            }
        };
        timeoutTask.schedule(90000);

        switch (callState) {

            case MyCalling:
                isIncoming = false;
                setupOutgoingCall(intent);
                break;

            case CallMe:
                isIncoming = true;
                setupIncomingCall();
                break;
        }

        // The client id is the logged-in user's id followed by "_1"; video is enabled only for
        // video calls, so audio calls send no camera stream.
        appClient =
            new WebRTCAppClient(this, callManager, "", peerParams, this);
        appClient.setClientId(IMClientApplication.getLoginInformation().getCurrentUser().userId + "_1");
        cameraCount = appClient.getNumberOfCameras();
        appClient.setCaller(isCaller);
        appClient.setVideoEnabled(mediaType == CallManager.MediaType.Video ? true : false);
    }

    /**
     * Cancels any pending timeout before scheduling a new one, so only one 90-second countdown is
     * live at a time.
     */
    private void startTimeout(){
        if(timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }

        timeoutTask = new DebounceTask() {
            @Override
            protected void onTriggered() {
                if(callState == CallState.MyCalling) {
                    Message message = new Message();
                    message.what = HANDLE_DELAY_HANGUP;
                    uiHandler.sendMessage(message);
                }
            }
        };
        timeoutTask.schedule(90000);
    }

    private void cancelTimeout(){
        if(timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * Reads the target id from "call_target" (0 if absent) and the media type from
     * "call_media_type", where only "video" gives a video call. It hides the answer controls and
     * starts the outgoing ring tone.
     */
    private void setupOutgoingCall(Intent intent) {
        targetId = intent.getLongExtra("call_target", 0);
        showRemoteUser(IMClientApplication.getOnlineUserManager().loadUser(targetId, false, true));
        statusText.setText(R.string.call_status_calling);

        String callMediaType = intent.getStringExtra("call_media_type");
        mediaType = callMediaType.equals("video") ?
            CallManager.MediaType.Video : CallManager.MediaType.Audio;

        // mediaType must already be set at this point because initAudio reads it. Audio calls
        // start on the earpiece and video calls on the speaker.
        answeringLayout.setVisibility(View.GONE);
        initAudio();
        audioManager.setAudioDevice(mediaType.equals(CallManager.MediaType.Audio) ?
            WebRTCAudioDevice.EARPIECE : WebRTCAudioDevice.SPEAKER_PHONE);
        playRingtone();
    }

    /**
     * Takes the CallManager's current call. If there is none, the screen finishes at once. If the
     * caller's contact cannot be loaded, a hangup is sent with 0 elapsed seconds (the call never
     * started) before finishing.
     */
    private void setupIncomingCall(){
        pendingCall = callManager.currentCall;
        if(pendingCall == null) {
            finishCall();
            return;
        }
        targetId = pendingCall.senderUid;
        Message2.CallInfo info = pendingCall.getCallInfo();
        Contact contact = IMClientApplication.getOnlineUserManager().loadUser(targetId, false, true);
        if(contact == null) {
            callState = CallState.MyHangup;
            callManager.sendHangup(CallManager.CallAction.Hangup, getElapsedSeconds());
            finishCall();
            return;
        }
        showRemoteUser(contact);
        statusText.setText(R.string.call_status_calling_my);
        mediaType = info.type.equals("video") ?
            CallManager.MediaType.Video : CallManager.MediaType.Audio;
        answeringButton.setImageResource(mediaType == CallManager.MediaType.Video ?
            R.drawable.answer_by_video : R.drawable.answer);

        initAudio();
        // An incoming call always rings through the speaker, whatever its media type.
        audioManager.setAudioDevice(WebRTCAudioDevice.SPEAKER_PHONE);

        // In normal ringer mode the ring tone plays. At ring volume 2 or lower, a pattern of 800
        // ms pause and 1000 ms vibration repeats from index 0 until cancelled; at higher volume
        // the phone gives a single 800 ms buzz. In any other ringer mode there is no tone and the
        // repeating pattern runs.
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int mRingVolume = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(android.media.AudioManager.STREAM_RING);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                playRingtone();
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if(mRingVolume <= 2) {
                    //铃声音量很低时持续震动
                    v.vibrate(new long[]{800, 1000, 800, 1000}, 0);
                    vibrating = true;
                }else {
                    //只震动一下
                    v.vibrate(800);
                }
                break;
            default:
                //非普通铃声模式下持续震动
                v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(new long[]{800, 1000, 800, 1000}, 0);
                vibrating = true;
                break;
        }
    }

    /**
     * Does nothing once the call has been torn down. Otherwise it marks the local answer, stops
     * ringing, reports the Call status, and tells the client to answer. The final onConnected only
     * completes if ICE is already connected; otherwise a later ICE or accept callback finishes the
     * connection.
     */
    private void answerCall(){
        if(appClient == null) return;
        this.answered = true;
        callState = CallState.MyAnswering;
        stopRingtone();

        this.statusText.setText(R.string.call_connection);
        answeringLayout.setVisibility(View.GONE);
        CallManager.sendStatus(pendingCall, CallManager.CallAction.Call, 0);
        appClient.answering();
        onConnected();
    }


    /**
     * Fills the caller or callee message template with the target's display name.
     */
    private String buildCallTitle() {
        Contact contact = getTargetUser();
        return String.format(getString(isCaller ?
                R.string.call_start_call : R.string.call_start_call_me), contact.getDisplayName());
    }

    private String getMediaTypeText() {
        switch (mediaType) {
            case Video:
                return getString(R.string.call_video);
            default:
                return getString(R.string.call_audio);
        }
    }

    /**
     * Uses the stored avatar or the default head image, scaled to 48 dp square with a corner
     * radius of half that, which gives a circle. At density 2 this is 96 px with radius 48.
     */
    private Bitmap buildAvatar() {
        Contact contact = getTargetUser();
        Bitmap avatar = null;
        avatar = IMClientApplication.getAppStorage().loadImage(
            contact.getAvatarKey(getApplicationContext()), false);
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(getResources(), R.drawable.headimage_male);
        }
        int size = DensityUtils.dpToPx(getApplicationContext(), 48);
        avatar = BitmapUtil.makeRoundedBitmap(avatar, size, size, size / 2);
        return avatar;
    }

    private void showRemoteUser(Contact user) {
        userImage.setUserImage(user);
        targetNameText.setText(user.getDisplayName());
    }

    /**
     * Closes any previous manager so only one is open at a time. Audio calls default to the
     * earpiece, show the earphone hint and turn the speaker button off; video calls default to the
     * speaker. updateAudioRoute then applies the button state. Audio calls are locked to portrait,
     * and video calls follow the sensor.
     */
    private void initAudio(){
        if(audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
        audioManager = WebRTCAudioManager.create(this, new Runnable (){
            @Override
            public void run() {
            }
        }, null);
        audioManager.init(false, mediaType.equals(CallManager.MediaType.Audio) ?
                WebRTCAudioDevice.EARPIECE : WebRTCAudioDevice.SPEAKER_PHONE, 3, 3, 2, 2, true);

        earphoneHint.setVisibility(mediaType.equals(CallManager.MediaType.Audio) ? View.VISIBLE : View.INVISIBLE);
        muteButton.setStatus(SwitchImageButton.SwitchState.off);
        speakerButton.setStatus(mediaType.equals(CallManager.MediaType.Audio) ?
                SwitchImageButton.SwitchState.off : SwitchImageButton.SwitchState.on);
        updateAudioRoute();
        //音频通话固定竖屏
        setRequestedOrientation(mediaType.equals(CallManager.MediaType.Audio) ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Creates the looping player on first use, picking the incoming or outgoing tone. Later calls
     * reuse it and only start it if it is not playing, because onStop pauses it and onStart
     * resumes it.
     */
    private void playRingtone(){
        if (ringPlayer == null) {
            AssetFileDescriptor assetFileDescriptor = getResources()
                .openRawResourceFd(isIncoming ?
                    R.raw.phoneringincoming :
                    R.raw.phone_ring_call
            );
            // openRawResourceFd returns null when the resource cannot be opened as a descriptor,
            // and then no tone plays.
            if (assetFileDescriptor == null) return;
            ringPlayer = new MediaPlayer();
            ringPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            int mRingVolume = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(android.media.AudioManager.STREAM_RING);
            ringPlayer.setVolume(mRingVolume, mRingVolume);
            try {
                ringPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(),
                    assetFileDescriptor.getLength());
                ringPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The descriptor is closed once the player has taken its data source.
            try {
                assetFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ringPlayer.setLooping(true);
        }
        if(ringPlayer != null && !ringPlayer.isPlaying()) ringPlayer.start();
    }

    /**
     * Releases and clears the player so a later playRingtone builds a new one. The vibrator is
     * cancelled only when a repeating pattern was started, because a single buzz ends on its own.
     */
    private void stopRingtone(){
        if (ringPlayer != null) {
            ringPlayer.stop();
            ringPlayer.release();
            ringPlayer = null;
        }
        if(vibrating) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.cancel();
            vibrating = false;
        }
    }

    private IMClientApplication app;

    /**
     * Views are bound first because the call setup writes to them. The appClient is built after
     * the role setup because it needs mediaType. The permission request waits for the GL view, and
     * renderers and signaling follow only after the grant.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        disableSlide();
        super.onCreate(savedInstanceState);

        // Keeps the display on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_call);

        mainLayout = (RelativeLayout) findViewById(R.id.main_call);

        topLayout = (RelativeLayout) findViewById(R.id.view_top);
        switchCameraButton = (SwitchImageButton) findViewById(R.id.button_switch_camera);
        switchCameraButton.setOnImage(R.drawable.switch_camera);
        switchCameraButton.setOffImage(R.drawable.switch_camera);
        scalingButton = (SwitchImageButton) findViewById(R.id.button_switch_scaling);
        scalingButton.setOnImage(R.drawable.collapse_video);
        scalingButton.setOffImage(R.drawable.expand_video);
        targetNameText = (TextView) findViewById(R.id.text_target_name);
        statusText = (TextView) findViewById(R.id.text_status);

        userImage = (CircleImageView) findViewById(R.id.image_user_image);
        userImage.setShowCircle(true);
        userImage.setShowCircleBySelf(true);
        userImage.setImageResource(R.drawable.headimage_male);

        userImageBorder = (ImageView) findViewById(R.id.image_user_image_border);

        bottomLayout = (RelativeLayout) findViewById(R.id.view_bottom);
        speakerButton = (SwitchImageButton) findViewById(R.id.button_switch_speaker);
        speakerButton.setOnImage(R.drawable.avtalk_speaker_on);
        speakerButton.setOffImage(R.drawable.avtalk_speaker_off);
        // This starting speaker state is overwritten by initAudio according to the media type.
        speakerButton.setStatus(SwitchImageButton.SwitchState.on);
        muteButton = (SwitchImageButton) findViewById(R.id.button_switch_mute);
        muteButton.setOnImage(R.drawable.avtalk_mute_on);
        muteButton.setOffImage(R.drawable.avtalk_mute_off);

        hangupLayout = (LinearLayout) findViewById(R.id.view_hangup);
        answeringLayout = (LinearLayout) findViewById(R.id.view_answering);
        answeringButton = (ImageButton) findViewById(R.id.button_answering);
        hangupButton = (ImageButton) findViewById(R.id.button_hangup);

        earphoneHint = (TextView) findViewById(R.id.text_use_earphone);

        // Touches on the background toggle the bars in video calls. The touch listeners on the
        // answer and hangup buttons only dim them while pressed; their clicks still go to onClick.
        mainLayout.setOnTouchListener(this);
        switchCameraButton.setOnClickListener(this);
        scalingButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        hangupButton.setOnClickListener(this);
        answeringButton.setOnClickListener(this);
        answeringButton.setOnTouchListener(this);
        hangupButton.setOnTouchListener(this);

        // Fill is the starting scaling until the first remote frame size or a button press changes
        // it.
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        glView = (GLSurfaceView) findViewById(R.id.glview_call);
        noVideoView = (ImageView) findViewById(R.id.noVideoView);
        // Peer connection settings handed to every WebRTCAppClient built by this activity.
        peerParams = new WebRTCPeerConnectionParameters(
            true,
            1280, 720, 25,
            0, "VP9", true,
            0, "ISAC", true);

        long delay = System.currentTimeMillis() - createTime;
        String s = "Creating WebRTCAppClient, delay=" + delay + "ms";

        app = (IMClientApplication) getApplication();
        callManager = IMClientApplication.getCallManager();

        Intent intent = getIntent();
        String callTypeStr = intent.getStringExtra("call_type");
        // Any call_type other than "callMe" makes this device the caller, and the extra must be
        // present.
        isCaller = !callTypeStr.equals("callMe");

        callState = isCaller ? CallState.MyCalling : CallState.CallMe;
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        timeoutTask = new DebounceTask() {
            @Override
            protected void onTriggered() {
                if (callState == CallState.MyCalling) {
                    Message message = new Message();
                    message.what = HANDLE_DELAY_HANGUP;
                    uiHandler.sendMessage(message);
                }
            }
        };
        // Hangs up a still-unanswered outgoing call after 90 s; see the check in onTriggered.
        timeoutTask.schedule(90000);

        switch (callState) {
            case MyCalling:
                isIncoming = false;
                setupOutgoingCall(intent);
                break;
            case CallMe:
                isIncoming = true;
                setupIncomingCall();
                break;
        }
        // setupIncomingCall may already have called finishCall and finish; returning here avoids
        // building a client and GL renderer for an activity that is closing.
        if (isFinishing()) return;

        appClient =
                new WebRTCAppClient(this, callManager, "", peerParams, this);
        appClient.setClientId(IMClientApplication.getLoginInformation().getCurrentUser().userId + "_1");
        cameraCount = appClient.getNumberOfCameras();
        appClient.setCaller(isCaller);
        appClient.setVideoEnabled(mediaType == CallManager.MediaType.Video ? true : false);

        //glView就绪后再请求权限
        VideoRendererGui.setView(glView, new Runnable() {

            @Override
            public void run() {
                waitingPermission = true;
                rendererReady = true;

                AvPermissionHelper.requestAvPermissions(CallActivity.this);
            }
        });
    }

    /**
     * The audio manager is closed first. hangup then sends the hangup signal only if the call was
     * not already ended, because finishCall clears appClient and sets a hangup state.
     */
    @Override
    protected void onDestroy() {
        if(audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
        hangup();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Re-acquires the wake lock and resumes a paused ring tone. If the renderer is ready but
     * permission was neither granted nor being requested, it asks again and skips the video
     * resume. Otherwise the GL view resumes once renderers exist, and the camera restarts only
     * when a local track exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (wakeLock == null) {
            PowerManager pManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "immsg:CallActivity");
            if (wakeLock != null)
                wakeLock.acquire();
        }

        if(ringPlayer != null && !ringPlayer.isPlaying()) ringPlayer.start();

        if(rendererReady && !permissionPending && !waitingPermission) {
            waitingPermission = true;
            AvPermissionHelper.requestAvPermissions(CallActivity.this);
            return;
        }

        if (remoteRenderer != null) {
            glView.onResume();
        }
        if (appClient == null) {
            return;
        }
        if (localTrack != null) {
            appClient.startVideoSource();
        }
    }

    /**
     * Releases the wake lock. When the activity is finishing, nothing else is paused. Otherwise
     * the ring tone pauses, and with a local track the GL view and the camera source stop until
     * onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        if (isFinishing()) return;

        if (ringPlayer != null && ringPlayer.isPlaying()) ringPlayer.pause();

        if (appClient == null) {
            return;
        }
        if(localTrack != null) {
            if (remoteRenderer != null) {
                glView.onPause();
            }
            appClient.stopVideoSource();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //Call相关处理
    private void runStartAction(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = HANDLE_WEBRTC_READY;
                uiHandler.sendMessage(message);
            }
        });
    }

    /**
     * The single pending 90-second ringing timeout; start, cancel and finishCall replace or clear
     * it.
     */
    DebounceTask timeoutTask;
    /**
     * Whole seconds since the first connection, rounded down, or 0 if the call never connected.
     * For example, 125400 ms elapsed gives 125.
     */
    private long getElapsedSeconds(){
        if(callStartTime == -1) return 0;
        return (new Date().getTime() - callStartTime) / 1000;
    }

    /**
     * Returns early after teardown (appClient null) or when the call has already ended, so
     * repeated triggers send one hangup signal at most. The signal carries the elapsed seconds.
     */
    private void hangup(){
        if(appClient == null) return;
        if(callState == CallState.MyHangup || callState == CallState.TargetHangup) return;
        callState = CallState.MyHangup;
        callManager.sendHangup(CallManager.CallAction.Hangup, getElapsedSeconds());
        finishCall();
    }

    /**
     * Ends the call without sending a hangup signal, because the other side has already hung up.
     */
    private void onRemoteHangup() {
        if (callState == CallState.MyHangup || callState == CallState.TargetHangup) return;
        callState = CallState.TargetHangup;
        finishCall();
    }

    /**
     * Called from the ICE callback, onAccept and answerCall; whichever runs last passes every
     * check. It needs a live client, a connected ICE link and, when pre-connect is supported, the
     * remote accept. The TargetAnswering check makes later calls no-ops.
     */
    private void onConnected(){
        if(appClient == null) return;

        if(!iceConnected) return;
        if(appClient.isSupportPreConnect()) {
            if(!appClient.isAccepted()) return;
        }

        if(callState == CallState.TargetAnswering) return;
        callState = CallState.TargetAnswering;
        stopRingtone();
        updateAudioRoute();
        answered = true;
        // Sending audio is enabled unless the mute button is on, so a mute set while ringing
        // carries into the call.
        appClient.setAudioEnabled(muteButton.getStatus() != SwitchImageButton.SwitchState.on);

        // Only the first connection starts the timer and sets callStartTime; stopTimer resets it
        // to -1.
        if(callStartTime > -1) return;
        //首次连接才起动界面
        callStartTime = new Date().getTime();
        // Ticks every 1000 ms starting immediately, and writes the formatted elapsed time on the
        // UI thread; 75 seconds elapsed passes 75 to formatDuration.
        timer = new Timer();
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        long seconds = getElapsedSeconds();
                        statusText.setText(DurationFormat.formatDuration((int) seconds));
                    }
                });
            }
        }, 0, 1000);

        updateVideoLayout();
    }

    /**
     * Clears the start time first, so getElapsedSeconds returns 0 and the bars can no longer be
     * toggled, then cancels the timer.
     */
    private void stopTimer(){
        if(callStartTime == -1) return;
        callStartTime = -1;
        if(timer != null) timer.cancel();
        timer = null;
    }

    /**
     * Each cleanup step sits in its own try block so a failure does not skip the later steps. The
     * order is timeout, hangup sound, ring and vibration, timer, renderers, client, state
     * broadcast, CallManager reset, finish. Clearing appClient makes hangup and onClick no-ops
     * afterwards.
     */
    private void finishCall(){
        //清理手头的工作
        try {
            if(timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }catch (Exception e) {

        }
        try {
            // The hangup sound releases its own player when playback completes. If
            // MediaPlayer.create returns null, the exception is caught and teardown continues.
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.phone_hangup);
            mp.setLooping(false);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }catch (Exception e) {

        }
        try {
            stopRingtone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            stopTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The local renderer is detached from its track and disposed; the remote renderer
            // below is only detached.
            if (localVideoRenderer != null) {
                if (localTrack != null) {
                    localTrack.removeRenderer(localVideoRenderer);
                }
                localVideoRenderer.dispose();
                localVideoRenderer = null;
                localTrack = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (remoteVideoRenderer != null && remoteTrack != null) {
                remoteTrack.removeRenderer(remoteVideoRenderer);
                remoteTrack = null;
                remoteVideoRenderer = null;
                remoteVideoReady = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            appClient.hangup();
            appClient = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For an incoming call, tells listeners that the call message changed, keyed by the
        // message's clientId under the messageUuid extra.
        if(pendingCall != null) {
            Intent intent = new Intent(BroadcastActions.messageStateChanged());
            final Bundle bundle = new Bundle();
            bundle.putString(BroadcastActions.messageUuid(), pendingCall.clientId);
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        callManager.reset();

        finish();
    }

    ////////////////////////////////////////////////////////////////////////////////
    //界面事件处理

    @Override
    public void onClick(View view) {
        // All buttons are ignored once finishCall has cleared appClient.
        if (appClient == null) return;
        switch (view.getId()) {

            case R.id.button_switch_camera:
                // The tag starts unset; after each successful switch it alternates 0, 1, 0.
                // updateVideoLayout mirrors the local preview only while the tag is 0.
                if (appClient.switchCamera()) {
                    switchCameraButton.setTag(new Integer(0).equals(switchCameraButton.getTag()) ? new Integer(1) : new Integer(0));
                }
                break;

            // Flips between fill and fit, re-lays out, and toggles the button icon so it matches
            // the new scaling.
            case R.id.button_switch_scaling:
                scalingType = (scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL ?
                        RendererCommon.ScalingType.SCALE_ASPECT_FIT : RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                updateVideoLayout();
                scalingButton.toggle();
                break;

            case R.id.button_hangup:
                hangup();
                break;

            case R.id.button_answering:
                answerCall();
                break;

            // The button is toggled first, and updateAudioRoute then routes audio to match the new
            // state.
            case R.id.button_switch_speaker:
                speakerButton.toggle();
                updateAudioRoute();
                break;

            // The client's recording mute and the button's state are flipped together; onConnected
            // reads the button to decide whether audio is sent.
            case R.id.button_switch_mute:
                appClient.switchMuteRecord();
                muteButton.toggle();
                break;
        }
    }

    /**
     * Maps the speaker button to an output device. It requires initAudio to have created
     * audioManager.
     */
    private void updateAudioRoute(){
        if(speakerButton.getStatus() == SwitchImageButton.SwitchState.on ) {
            switchToSpeaker();
        }else {
            switchToEarpiece();
        }
    }

    private void switchToSpeaker() {
        audioManager.setAudioDevice(WebRTCAudioDevice.SPEAKER_PHONE);
        speakerButton.setStatus(SwitchImageButton.SwitchState.on);
        DebugLog.d();
    }

    private void switchToEarpiece() {
        audioManager.setAudioDevice(WebRTCAudioDevice.EARPIECE);
        speakerButton.setStatus(SwitchImageButton.SwitchState.off);
        DebugLog.d();
    }

    /**
     * Always returns false so the views' click handling still runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        int id = view.getId();
        switch (id) {
            case R.id.main_call: {

                // For video calls, each touch event delivered to the background posts a toggle;
                // the animating flag drops toggles while a slide is running. Audio calls never
                // hide their controls.
                if(mediaType == CallManager.MediaType.Audio) return false;
                Message message = new Message();
                message.what = HANDLE_SHOW_OR_HIDE_CONTROLS;
                uiHandler.sendMessage(message);
                return false;
            }

            case R.id.button_answering: {
                // Dims the button to half opacity while pressed and restores it on release.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        answeringButton.setAlpha(0.5f);
                        break;

                    case MotionEvent.ACTION_UP:
                        answeringButton.setAlpha(1f);
                        break;
                }
            }
            break;
            case R.id.button_hangup: {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        hangupButton.setAlpha(0.5f);
                        break;

                    case MotionEvent.ACTION_UP:
                        hangupButton.setAlpha(1f);
                        break;
                }
            }
            break;
        }
        return false;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //界面显示控制
    private void updateVideoLayout() {
        this.scalingButton.setVisibility(localTrack != null ? View.VISIBLE : View.GONE);
        this.switchCameraButton.setVisibility(localTrack != null ? View.VISIBLE : View.GONE);

        muteButton.setVisibility(isIncoming && !answered ? View.INVISIBLE : View.VISIBLE);
        speakerButton.setVisibility(!isIncoming || answered ? View.VISIBLE : View.INVISIBLE);
        userImage.setVisibility(callStartTime > 0 && mediaType != CallManager.MediaType.Audio ? View.GONE : View.VISIBLE);
        userImageBorder.setVisibility(userImage.getVisibility());

        String s = "mediaType:" + mediaType;
        if (mediaType == CallManager.MediaType.Video) {
            noVideoView.setVisibility(View.GONE);
            glView.setVisibility(View.VISIBLE);
            VideoRendererGui.update(remoteRenderer, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);

            if(this.remoteVideoReady && (callState == CallState.MyAnswering || callState == CallState.TargetAnswering)) {
                VideoRendererGui.update(localRenderer, LOCAL_X_CONNECTED, this.controlsVisible ? LOCAL_Y_CONNECTED : LOCAL_Y_CONNECTED_FULL, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
                        RendererCommon.ScalingType.SCALE_ASPECT_FIT, new Integer(0).equals(switchCameraButton.getTag()) ? true : false);
            }else {
                VideoRendererGui.update(localRenderer, LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
                        scalingType, new Integer(0).equals(switchCameraButton.getTag()) ? true : false);
            }
        } else {
            noVideoView.setVisibility(View.VISIBLE);
            glView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the contact up again on each call rather than caching it.
     */
    private Contact getTargetUser() {
        return IMClientApplication.getOnlineUserManager().loadUser(targetId, false, true);
    }

    /**
     * Removes the notification posted under NOTIFY_ID_CALL.
     */
    private void cancelNotification(){
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTIFY_ID_CALL);
    }

    /**
     * Tapping the notification reopens this activity. "myCall" is not "callMe", so the reopened
     * screen treats the user as the caller. The title names the media type, and the text and large
     * avatar follow buildCallTitle and buildAvatar.
     */
    private void showCallNotification() {
        Contact contact = getTargetUser();
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("call_type", isCaller ?
                "myCall" : "callMe");

        String title = "";
        switch (mediaType) {
            case Video:
                title = getString(R.string.call_video);
                break;

            case Audio:
            default:
                title = getString(R.string.call_audio);
        }
        contact = getTargetUser();
        String content = String.format(getString(isCaller ?
                R.string.call_start_call : R.string.call_start_call_me), contact.getDisplayName());

        contact = getTargetUser();
        Bitmap avatar = IMClientApplication.getAppStorage().loadImage(
            contact.getAvatarKey(getApplicationContext()), false);
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(getResources(), R.drawable.headimage_male);
        }
        int size = DensityUtils.dpToPx(getApplicationContext(), 48);
        avatar = BitmapUtil.makeRoundedBitmap(avatar, size, size, size / 2);

        // Request code 0 and no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // 创建一个Builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), IMClientApplication.getStandaloneType())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_notify)
                .setLargeIcon(avatar)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true);

        // 创建Notification
        Notification notification = mBuilder.build();
        // Fields set on the built notification: ticker text, default vibration, LED with
        // auto-cancel, and a red light on for 500 ms and off for 200 ms.
        notification.tickerText = content;
        notification.defaults = Notification.DEFAULT_VIBRATE;// 设置震动
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;// 设置指示灯和自动取消
        // 指示灯
        notification.ledARGB = Color.RED;
        notification.ledOffMS = 200;
        notification.ledOnMS = 500;
        nm.notify(NOTIFY_ID_CALL, notification);
    }

    //WebRTC相关处理
    @Override
    public void onError(String description) {

    }

    /**
     * A DISCONNECTED client ends the call through hangup, which is a no-op if the call has already
     * ended.
     */
    @Override
    public void onChangeAppClientState(WebRTCAppClientState newState) {
        String s = "onChangeAppClientState " + newState;
        if (newState == WebRTCAppClientState.DISCONNECTED) {
            hangup();
        }
    }

    /**
     * Only CONNECTED and COMPLETED are acted on; they record the link and try to complete the
     * connection.
     */
    @Override
    public void onChangeIceConnectionState(PeerConnection.IceConnectionState iceConnectionState) {
        String s= "onChangeIceConnectionState " + iceConnectionState;
        switch (iceConnectionState) {
            case NEW:
                break;

            case CHECKING:
                break;

            case CONNECTED:
            case COMPLETED:
                this.iceConnected = true;
                onConnected();
                break;
        }
    }

    /**
     * The remote side accepted; connection completes only if ICE is also up.
     */
    @Override
    public void onAccept() {
        onConnected();
    }

    /**
     * Detaches the renderer from any previous local track, then wraps localRenderer for the new
     * track. A null track leaves localTrack null, which hides the camera and scaling buttons.
     * localRenderer must already exist from HANDLE_WEBRTC_READY.
     */
    @Override
    public void onReceiveLocalVideoTrack(VideoTrack videoTrack) {
        if (localVideoRenderer != null) {
            if (localTrack != null) {
                localTrack.removeRenderer(localVideoRenderer);
            }
        }

        localTrack = videoTrack;
        if (localTrack != null) {
            localVideoRenderer = new VideoRenderer(this.localRenderer);
            videoTrack.addRenderer(localVideoRenderer);
        }
        updateVideoLayout();
    }

    /**
     * remoteVideoReady is cleared first and set again only when a non-null track gets a renderer,
     * so the local preview returns to full-screen while no remote video is attached.
     */
    @Override
    public void onReceiveRemoteVideoTrack(VideoTrack videoTrack) {
        this.remoteVideoReady = false;

        if(remoteTrack != null && remoteVideoRenderer != null) remoteTrack.removeRenderer(remoteVideoRenderer);
        remoteTrack = videoTrack;
        if (remoteTrack != null) {
            remoteVideoRenderer = new VideoRenderer(remoteRenderer);
            remoteTrack.addRenderer(remoteVideoRenderer);
            this.remoteVideoReady = true;
        }
        updateVideoLayout();
    }

    /**
     * Detaches and clears the local renderer and track only when both are set.
     */
    @Override
    public void onRemoveLocalVideoTrack(VideoTrack videoTrack) {
        if (localVideoRenderer != null && localTrack != null) {
            localTrack.removeRenderer(localVideoRenderer);
            localVideoRenderer = null;
            localTrack = null;
        }
    }

    /**
     * Returns early if nothing is attached; otherwise it detaches the remote renderer and re-lays
     * out, which brings the local preview back to full-screen.
     */
    @Override
    public void onRemoveRemoteVideoTrack(VideoTrack videoTrack) {
        if(remoteVideoRenderer == null || remoteTrack == null) return;

        remoteTrack.removeRenderer(remoteVideoRenderer);
        remoteVideoRenderer = null;
        remoteTrack = null;
        this.remoteVideoReady = false;
        updateVideoLayout();
    }

    /**
     * Only the caller starts the call through CallManager, using the media type and target id.
     */
    @Override
    public void onInviteSomebody(String room, WebRTCRoomInformation roomInfo) {
        if(isCaller) {
            callManager.startCall(mediaType, targetId);
        }
    }

    /**
     * Setting MyHangup at once makes the other hangup paths return early. finishCall runs after
     * 3000 ms, and no hangup signal is sent.
     */
    @Override
    public void onDrop() {
        callState = CallState.MyHangup;
        DebounceTask task = new DebounceTask() {
            @Override
            protected void onTriggered() {
                finishCall();
            }
        };
        task.schedule(3000);
    }

    /**
     * The buttons of AvPermissionHelper's dialogs: leave the call, ask again, or open the app's
     * settings page and leave.
     */
    static final class RationaleExitListener implements DialogInterface.OnClickListener {
        private final CallActivity activity;

        RationaleExitListener(CallActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }

    /**
     * Sets waitingPermission before asking again so onStart does not start a duplicate request.
     */
    static final class RationaleRetryListener implements DialogInterface.OnClickListener {
        private final CallActivity activity;

        RationaleRetryListener(CallActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.waitingPermission = true;
            AvPermissionHelper.requestAvPermissions(activity);
        }
    }

    static final class NeverAskExitListener implements DialogInterface.OnClickListener {
        private final CallActivity activity;

        NeverAskExitListener(CallActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }

    /**
     * Opens this app's system details page, addressed by a package URI for this app, and finishes
     * the call screen.
     */
    static final class NeverAskSettingsListener implements DialogInterface.OnClickListener {
        private final CallActivity activity;

        NeverAskSettingsListener(CallActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
