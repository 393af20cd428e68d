package com.beltatra.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.data.MessageStore;
import com.beltatra.fragment.ChatInputFragment;
import com.beltatra.fragment.MoreInputTypeFragment;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.session.CallManager;
import com.beltatra.util.SystemUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.view.ListChatBubbleMessage;
import com.beltatra.view.ListChatReceiverBubbleMessage;
import com.beltatra.view.ListChatSenderBubbleMessage;
import com.beltatra.view.ListChatSystemView;
import com.beltatra.view.ListChatTipView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The chat screen of one conversation (a user, a team or an app), opened with the extras
 * "chatCategory" (the ChatKind value) and "categoryID". It marks the conversation read, lists its
 * messages (bubbles; tips and system messages in their own views) and sends the text typed in the
 * chat input bar.
 */
public class ChatActivity extends BaseFragmentActivity {
    public static final String EXTRA_CHAT_CATEGORY = "chatCategory";
    public static final String EXTRA_CATEGORY_ID = "categoryID";

    private Message2.ChatKind chatKind;
    private long categoryId;
    private TextView titleText;
    private ListView messageList;
    private ChatInputFragment inputFragment;
    private final MessageAdapter adapter = new MessageAdapter();

    public static void start(Context context, Message2.ChatKind kind, long id) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_CHAT_CATEGORY, kind.value());
        intent.putExtra(EXTRA_CATEGORY_ID, id);
        context.startActivity(intent);
    }

    public static void start(Context context, Contact user) {
        start(context, Message2.ChatKind.USER_MESSAGE, user.userId);
    }

    public static void start(Context context, Team team) {
        start(context, Message2.ChatKind.TEAM_MESSAGE, team.getId());
    }

    public static void start(Context context, AppInfo app) {
        start(context, Message2.ChatKind.APP_MESSAGE, app.getId());
    }

    /**
     * Opens the chat with a user and sends into it what another app shared (ActionSendActivity).
     */
    public static void startShareToUser(Context context, Contact user, Uri uri, String title, String url, String description, String imageUrl, String type) {
        sendShared(context, Message2.ChatKind.USER_MESSAGE, user.userId, uri, title, url, description, imageUrl);
        start(context, user);
    }

    public static void startShareToTeam(Context context, Team team, Uri uri, String title, String url, String description, String imageUrl, String type) {
        sendShared(context, Message2.ChatKind.TEAM_MESSAGE, team.getId(), uri, title, url, description, imageUrl);
        start(context, team);
    }

    /**
     * A link goes as a link message, a shared stream with a local file as a file message, and
     * anything else as its title text.
     */
    private static void sendShared(Context context, Message2.ChatKind kind, long id, Uri uri, String title, String url, String description, String imageUrl) {
        if (!TextUtils.isEmpty(url)) {
            IMClientApplication.getMessageManager().sendLinkMessage(kind, id, title, description, url, imageUrl);
            return;
        }
        String path = FileUtils.getPathFromUri(context, uri);
        if (path != null) {
            File file = new File(path);
            IMClientApplication.getMessageManager().sendFileMessage(kind, id, HashUtils.md5File(path), file);
        } else if (!TextUtils.isEmpty(title)) {
            IMClientApplication.getMessageManager().sendTextMessage(kind, id, title, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        chatKind = Message2.ChatKind.valueOf(getIntent().getIntExtra(EXTRA_CHAT_CATEGORY, Message2.ChatKind.USER_MESSAGE.value()));
        categoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, 0);
        titleText = (TextView) findViewById(R.id.text_view_title);
        messageList = (ListView) findViewById(R.id.list_view_messages);
        messageList.setAdapter(adapter);
        inputFragment = (ChatInputFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_chat_input);
        inputFragment.chatType = chatKind;
        inputFragment.targetId = categoryId;
        inputFragment.listener = new InputListener();
    }

    @Override
    public void canSlide() {
        super.canSlide();
        if (service == null) {
            return;
        }
        IMClientApplication.getMessageManager().clearUnread(chatKind, categoryId);
        refreshViews();
    }

    private void refreshViews() {
        switch (chatKind) {
            case TEAM_MESSAGE:
                Team team = IMClientApplication.getTeamManager().getTeam(categoryId, false);
                titleText.setText(team != null ? team.getName() : "");
                break;
            case APP_MESSAGE:
                AppInfo app = IMClientApplication.getAppManager().getApp(categoryId);
                titleText.setText(app != null ? app.getName() : "");
                inputFragment.setSession(app);
                break;
            default:
                Contact user = IMClientApplication.getOnlineUserManager().loadUser(categoryId, false, true);
                titleText.setText(user != null ? user.getDisplayName() : "");
        }
        adapter.messages = MessageStore.getInstance().getMessages(chatKind, categoryId);
        adapter.notifyDataSetChanged();
        messageList.setSelection(adapter.getCount() - 1);
    }

    @Override
    protected void configureIntentFilter(IntentFilter intentFilter) {
        intentFilter.addAction(BroadcastActions.recentMessagesChanged());
        intentFilter.addAction(BroadcastActions.messageSend());
        intentFilter.addAction(BroadcastActions.messageCanceled());
        intentFilter.addAction(BroadcastActions.messageStateChanged());
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        scheduleDefaultTask();
    }

    @Override
    protected void noop() {
        if (service != null) {
            refreshViews();
        }
    }

    /**
     * Rows: tips and withdrawn messages as tip lines, system messages in the system view, the
     * rest as the sender's or the receiver's bubble.
     */
    private final class MessageAdapter extends BaseAdapter {
        List<Message2> messages = new ArrayList<>();

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Message2 getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            Message2 message = getItem(position);
            switch (message.contentType) {
                case TIP:
                case CANCELED:
                case CANCELING:
                    return 2;
                case SYSTEM:
                    return 3;
                default:
                    return message.outgoing ? 0 : 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message2 message = getItem(position);
            switch (getItemViewType(position)) {
                case 2:
                    ListChatTipView tipView = convertView != null ? (ListChatTipView) convertView : new ListChatTipView(ChatActivity.this);
                    tipView.setOnReeditEvent(new ListChatTipView.OnReeditEvent() {
                        @Override
                        public void onReedit(String text) {
                            inputFragment.setInputText(text);
                        }
                    });
                    tipView.setMessage(message);
                    return tipView;
                case 3:
                    ListChatSystemView systemView = convertView != null ? (ListChatSystemView) convertView : new ListChatSystemView(ChatActivity.this, null);
                    systemView.setMessage(message);
                    return systemView;
                default:
                    ListChatBubbleMessage bubble = (ListChatBubbleMessage) convertView;
                    if (bubble == null) {
                        bubble = message.outgoing ? new ListChatSenderBubbleMessage(ChatActivity.this) : new ListChatReceiverBubbleMessage(ChatActivity.this);
                    }
                    bubble.setMessage(message);
                    return bubble;
            }
        }
    }

    /**
     * Sends typed text (with its @-mentions); the other input events need the full chat screen.
     */
    private final class InputListener implements ChatInputFragment.InputListener {
        @Override
        public boolean onSendText(String text) {
            if (TextUtils.isEmpty(text.trim())) {
                return false;
            }
            IMClientApplication.getMessageManager().sendTextMessage(chatKind, categoryId, text, inputFragment.getMentions());
            scheduleDefaultTask();
            return true;
        }

        @Override
        public boolean onVoiceTouch(View view, MotionEvent event) {
            return false;
        }

        @Override
        public void onVoiceModeChanged() {
        }

        @Override
        public void onAppMenuSelected(AppInfo.AppMenu menu) {
        }

        @Override
        public void onKeyboardRequested() {
        }

        @Override
        public void onPanelVisible() {
        }

        @Override
        public void onPanelHidden() {
        }

        @Override
        public void onPanelOpened() {
        }

        @Override
        public void onPanelClosed() {
        }

        @Override
        public void onInputActivated() {
        }

        /**
         * Location, camera and the two call kinds go through ChatPermissionHelper first; its
         * on*PermissionGranted continuations below then do the job.
         */
        @Override
        public void onInputTypeSelected(MoreInputTypeFragment.InputType inputType) {
            if (ChatInputFragment.INPUT_ACTION_LOCATION.equals(inputType.key)) {
                ChatPermissionHelper.requestLocationPermission(ChatActivity.this);
            } else if (ChatInputFragment.INPUT_ACTION_CAMERA.equals(inputType.key)) {
                ChatPermissionHelper.requestCameraPermission(ChatActivity.this);
            } else if (ChatInputFragment.INPUT_ACTION_P2P_AUDIO_CALL.equals(inputType.key)) {
                p2pAudioMode = true;
                ChatPermissionHelper.requestAudioPermission(ChatActivity.this);
            } else if (ChatInputFragment.INPUT_ACTION_P2P_VIDEO_CALL.equals(inputType.key)) {
                ChatPermissionHelper.requestAvPermissions(ChatActivity.this);
            }
        }
    }

    private static final int REQUEST_CODE_LOCATION = 1;
    private static final int REQUEST_CODE_CAMERA = 2;

    /**
     * True while the microphone is asked for a call rather than a voice message; ChatPermissionHelper
     * words its refusal by it.
     */
    boolean p2pAudioMode;
    private File cameraFile;

    final void onLocationPermissionGranted() {
        BaiduMapActivity.launch(this, null, REQUEST_CODE_LOCATION);
    }

    final void onAvPermissionGranted() {
        startCall("video");
    }

    final void onAudioPermissionGranted() {
        if (p2pAudioMode) {
            startCall("audio");
        }
    }

    final void onCameraPermissionGranted() {
        cameraFile = AppStorage.getInstance().getCameraImageFile(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date()), ".jpg");
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(getApplicationContext(), SystemUtils.getAppPackageName() + ".fileprovider", cameraFile)
                : Uri.fromFile(cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * An outgoing one-to-one call with this chat's user.
     */
    private void startCall(String mediaType) {
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra(CallManager.Call_TYPE, "myCall");
        intent.putExtra(CallManager.CALL_TARGET, categoryId);
        intent.putExtra(CallManager.CALL_MEDIA_TYPE, mediaType);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChatPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * A picked location goes as a map message (the address JSON the map screen returns); a
     * camera picture as an image message stored under its MD5.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_LOCATION && data != null && data.hasExtra(BaiduMapActivity.EXTRA_ADDRESS)) {
            IMClientApplication.getMessageManager().sendMapMessage(chatKind, categoryId, data.getStringExtra(BaiduMapActivity.EXTRA_ADDRESS));
        } else if (requestCode == REQUEST_CODE_CAMERA && cameraFile != null && cameraFile.exists()) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(cameraFile.getPath(), bounds);
            IMClientApplication.getMessageManager().sendImageMessage(chatKind, categoryId, HashUtils.md5File(cameraFile.getPath()) + ".jpg",
                    null, bounds.outWidth, bounds.outHeight, cameraFile.length(), cameraFile, null);
        }
        scheduleDefaultTask();
    }

    /**
     * Buttons of ChatPermissionHelper's "refused for good" dialogs: cancel, or open this app's
     * system settings page.
     */
    static class LocationCancelListener implements DialogInterface.OnClickListener {
        final ChatActivity activity;

        LocationCancelListener(ChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    static final class AvCancelListener extends LocationCancelListener {
        AvCancelListener(ChatActivity activity) {
            super(activity);
        }
    }

    static final class AudioCancelListener extends LocationCancelListener {
        AudioCancelListener(ChatActivity activity) {
            super(activity);
        }
    }

    static final class CameraCancelListener extends LocationCancelListener {
        CameraCancelListener(ChatActivity activity) {
            super(activity);
        }
    }

    static class LocationSettingsListener extends LocationCancelListener {
        LocationSettingsListener(ChatActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
    }

    static final class AvSettingsListener extends LocationSettingsListener {
        AvSettingsListener(ChatActivity activity) {
            super(activity);
        }
    }

    static final class AudioSettingsListener extends LocationSettingsListener {
        AudioSettingsListener(ChatActivity activity) {
            super(activity);
        }
    }

    static final class CameraSettingsListener extends LocationSettingsListener {
        CameraSettingsListener(ChatActivity activity) {
            super(activity);
        }
    }
}
