/*
 * Setup happens in three stages: onCreate reads the extras and wires the layout's input fragment,
 * onCoreServiceConnected marks the conversation read and fills the list, and every later change
 * arrives as a broadcast that schedules the base class's delayed task, which ends in refreshViews.
 * Camera, location, microphone and call actions ask ChatPermissionHelper first, which calls back
 * into the on*PermissionGranted methods. Every picker result comes back through onActivityResult,
 * which tries handleInputResult before its own codes. Some state lives across those round trips:
 * cameraFile (also saved in the instance state), the voice fields voicePressed, voiceRecorder and
 * p2pAudioMode, and the message being forwarded in bubbleEvents.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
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
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.beltatra.app.IMClientApplication;
import com.beltatra.audio.AudioRecorder;
import com.beltatra.data.MessageStore;
import com.beltatra.fragment.ChatInputFragment;
import com.beltatra.fragment.MoreInputTypeFragment;
import com.beltatra.imagePicker.PhotoPickerActivity;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.model.UserRecordStore;
import com.beltatra.session.CallManager;
import com.beltatra.session.MessageManager;
import com.beltatra.util.SystemUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.view.ListChatBubbleMessage;
import com.beltatra.view.ListChatReceiverBubbleMessage;
import com.beltatra.view.ListChatSenderBubbleMessage;
import com.beltatra.view.ListChatSystemView;
import com.beltatra.view.ListChatTipView;
import com.beltatra.view.UserPickerToolbar;
import com.dalvinor.momentslibrary.video.VideoRecorderActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The chat screen of one conversation (a user, a team or an app), opened with the extras
 * "chatCategory" (the ChatKind value) and "categoryID". It marks the conversation read, lists its
 * messages (bubbles; tips and system messages in their own views) and sends the text typed in the
 * chat input bar.
 */
public class ChatActivity extends BaseFragmentActivity {
    /**
     * These two keys are also read back from ChatInfoActivity's result in handleInputResult, so
     * they carry a conversation both into and out of this screen.
     */
    public static final String EXTRA_CHAT_CATEGORY = "chatCategory";
    public static final String EXTRA_CATEGORY_ID = "categoryID";

    private Message2.ChatKind chatKind;
    private long categoryId;
    private TextView titleText;
    private ListView messageList;
    private ChatInputFragment inputFragment;
    /**
     * Its list is replaced wholesale by each refreshViews call.
     */
    private final MessageAdapter adapter = new MessageAdapter();
    /**
     * One listener object serves every bubble, so the message being forwarded is held here across
     * the user picker's round trip.
     */
    private final BubbleEvents bubbleEvents = new BubbleEvents();

    public static void start(Context context, Message2.ChatKind kind, long id) {
        Intent intent = new Intent(context, ChatActivity.class);
        // The kind travels as its int value and is turned back into a ChatKind by valueOf in
        // onCreate.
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
        // The shared content goes to MessageManager before the chat is started; the type argument
        // is not passed on.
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
        // A url wins over everything else, so a share with both a link and a stream goes as a link
        // message only.
        if (!TextUtils.isEmpty(url)) {
            IMClientApplication.getMessageManager().sendLinkMessage(kind, id, title, description, url, imageUrl);
            return;
        }
        // When the uri gives no file path, the title is sent as text; when the title is empty too,
        // nothing is sent.
        String path = FileUtils.getPathFromUri(context, uri);
        if (path != null) {
            File file = new File(path);
            IMClientApplication.getMessageManager().sendFileMessage(kind, id, HashUtils.md5File(path), file);
        } else if (!TextUtils.isEmpty(title)) {
            IMClientApplication.getMessageManager().sendTextMessage(kind, id, title, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may run while this activity is destroyed and recreated; saving the file
        // here lets onActivityResult still find the picture it wrote.
        outState.putSerializable("cameraFile", cameraFile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before the layout is set, ahead of any onActivityResult that needs it.
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
        }
        setContentView(R.layout.activity_chat);
        // Missing extras fall back to a user chat with id 0.
        chatKind = Message2.ChatKind.valueOf(getIntent().getIntExtra(EXTRA_CHAT_CATEGORY, Message2.ChatKind.USER_MESSAGE.value()));
        categoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, 0);
        titleText = (TextView) findViewById(R.id.text_view_title);
        // The title bar's entry to the chat's info screen (user and team chats; an app has none).
        View chatInfo = findViewById(R.id.image_view_chat_info);
        chatInfo.setVisibility(chatKind == Message2.ChatKind.APP_MESSAGE ? View.GONE : View.VISIBLE);
        chatInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, ChatInfoActivity.class);
                intent.putExtra(EXTRA_CHAT_CATEGORY, chatKind.value());
                intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
                startActivityForResult(intent, REQUEST_CODE_CHAT_INFO);
            }
        });
        messageList = (ListView) findViewById(R.id.list_view_messages);
        messageList.setAdapter(adapter);
        // The fragment is declared in the layout, so it can only be found after setContentView; it
        // gets the conversation and this activity's listener before any input reaches it.
        inputFragment = (ChatInputFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_chat_input);
        inputFragment.chatType = chatKind;
        inputFragment.targetId = categoryId;
        inputFragment.listener = new InputListener();
    }

    @Override
    public void onCoreServiceConnected() {
        super.onCoreServiceConnected();
        // Without the base class's service nothing is marked read or listed.
        if (service == null) {
            return;
        }
        // Opening the chat clears its unread count before the list is drawn.
        IMClientApplication.getMessageManager().clearUnread(chatKind, categoryId);
        refreshViews();
    }

    private void refreshViews() {
        // Each kind reads its title from its own manager, and a missing record leaves the title
        // blank; the default branch covers user chats, and only an app chat hands its record to
        // the input fragment.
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
        // The list is fetched anew each time, so a sent, recalled or deleted message shows after
        // the next refresh.
        adapter.messages = MessageStore.getInstance().getMessages(chatKind, categoryId);
        // a recall shows as the message it recalled, turned into a tip; its own row would repeat it
        for (Iterator<Message2> it = adapter.messages.iterator(); it.hasNext(); ) {
            if (it.next().contentType == Message2.MessageType.CANCELING) {
                it.remove();
            }
        }
        adapter.notifyDataSetChanged();
        // Every refresh scrolls to the newest row.
        messageList.setSelection(adapter.getCount() - 1);
    }

    @Override
    protected void configureIntentFilter(IntentFilter intentFilter) {
        // All four broadcasts lead to the same refresh; handleBroadcast does not look at which one
        // arrived.
        intentFilter.addAction(BroadcastActions.recentMessagesChanged());
        intentFilter.addAction(BroadcastActions.messageSend());
        intentFilter.addAction(BroadcastActions.messageCanceled());
        intentFilter.addAction(BroadcastActions.messageStateChanged());
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        // Refreshes are not run directly but through the base class's delayed task, which calls
        // onDelayedTask.
        scheduleDefaultTask();
    }

    @Override
    protected void onDelayedTask() {
        // The service may have been lost between the schedule and the run, so the check is
        // repeated here.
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
            // Must equal the number of values getItemViewType returns (0 to 3), since ListView
            // recycles views per type.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            Message2 message = getItem(position);
            // CANCELING rows are already dropped in refreshViews, but the mapping still covers
            // them.
            switch (message.contentType) {
                case TIP:
                case CANCELED:
                case CANCELING:
                    return 2;
                case SYSTEM:
                    return 3;
                default:
                    // 0 is an outgoing bubble and 1 an incoming one; getView relies on this to
                    // build the right side.
                    return message.outgoing ? 0 : 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message2 message = getItem(position);
            // Recycling is per view type, so a non-null convertView is always of the class this
            // branch casts it to.
            switch (getItemViewType(position)) {
                case 2:
                    ListChatTipView tipView = convertView != null ? (ListChatTipView) convertView : new ListChatTipView(ChatActivity.this);
                    // The re-edit handler is set on every bind because a recycled tip view keeps
                    // the handler of its previous row.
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
                    // A recycled bubble already has its listeners; a new one is built on the
                    // sender or receiver side to match type 0 or 1, and the listeners are wired
                    // once.
                    ListChatBubbleMessage bubble = (ListChatBubbleMessage) convertView;
                    if (bubble == null) {
                        bubble = message.outgoing ? new ListChatSenderBubbleMessage(ChatActivity.this) : new ListChatReceiverBubbleMessage(ChatActivity.this);
                        bubble.setOnEvent(bubbleEvents);
                        bubble.setOnChatBubbleEvent(bubbleEvents);
                        bubble.setOnLongClickListener(bubbleEvents);
                    }
                    bubble.setMessage(message);
                    // Runs on every bind, so a received message is marked read again each time its
                    // row scrolls back into view.
                    bubbleEvents.markShown(message);
                    return bubble;
            }
        }
    }

    /**
     * The bubbles' events: a tap opens the message by its kind, the failed mark resends it, a long
     * press opens its menu (copy, forward, recall, delete), a mention opens that user's profile.
     * Received one-to-one messages are marked read on the server as they are shown (a voice note
     * when it is played), so the sender's bubble turns to 已读.
     */
    private final class BubbleEvents implements ListChatBubbleMessage.BubbleEventListener,
            ListChatBubbleMessage.VideoEventListener, View.OnLongClickListener {
        Message2 forwarding;

        void markShown(Message2 message) {
            // Only received one-to-one messages qualify; voice notes are marked when played in
            // playVoice, and calls and messages with an extra status are left alone.
            if (!message.outgoing && message.kind == Message2.ChatKind.USER_MESSAGE && message.contentType != Message2.MessageType.VOICE
                    && message.contentType != Message2.MessageType.CALL && !message.hasExtraStatus()) {
                IMClientApplication.getMessageManager().markMessageRead(message);
            }
        }

        @Override
        public void onBubbleClick(ListChatBubbleMessage source) {
            Message2 message = source.getMessage();
            switch (message.contentType) {
                case IMAGE:
                    // Every image message in the list goes to the browser in list order, and index
                    // points at the tapped one; for example, a tap on the third image message
                    // gives index 2.
                    ArrayList<String> urls = new ArrayList<>(), thumbs = new ArrayList<>();
                    int index = 0;
                    for (Message2 m : adapter.messages) {
                        if (m.contentType == Message2.MessageType.IMAGE) {
                            // Compares references, since the tapped bubble holds one of the list's
                            // own message objects.
                            if (m == message) {
                                index = urls.size();
                            }
                            urls.add(m.getImageThumbPath());
                            thumbs.add(AppStorage.getInstance().getImageFile(m.getImageInfo().getThumbPath()).getPath());
                        }
                    }
                    startActivity(new Intent(ChatActivity.this, ImageBrowserActivity.class).putExtra(ImageBrowserActivity.EXTRA_IMAGES_URL, urls)
                            .putExtra(ImageBrowserActivity.EXTRA_THUMBS_LOCAL_FILE, thumbs).putExtra(ImageBrowserActivity.EXTRA_DEFAULT_INDEX, index));
                    break;
                case VOICE:
                    playVoice(message);
                    break;
                case FILE:
                    startActivity(new Intent(ChatActivity.this, FileActivity.class).putExtra(FileActivity.FILE_MESSAGE_UUID, message.clientId));
                    break;
                case MAP:
                    startActivity(new Intent(ChatActivity.this, BaiduMapActivity.class).putExtra(BaiduMapActivity.PUSHING, true)
                            .putExtra(BaiduMapActivity.MAP_LOCATION_MESSAGE_UUID, message.clientId));
                    break;
                case CARD:
                    UserInfoActivity.startWithUserId(ChatActivity.this, message.getCardInfo().userId);
                    break;
                case LINK:
                    WeexLauncher.open(ChatActivity.this, null, message.getLinkInfo().url, message.getLinkInfo().title, null, true);
                    break;
                case VIDEO:
                    source.getVideoView().loadVideo(true);
                    break;
            }
        }

        /**
         * A tap plays the note, or stops it while it plays; one not yet here is fetched first. A
         * received note counts as read (and heard) once played.
         */
        private void playVoice(final Message2 message) {
            // Own or cached notes play at once; otherwise playVoice fetches the note and plays it
            // only when the fetch succeeds, so a failed fetch plays nothing.
            if (message.isVoiceCached() || message.isSentByMe()) {
                message.playMessage(ChatActivity.this, true, AudioManager.STREAM_MUSIC);
            } else {
                message.playVoice(new Message2.PlayCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            message.playMessage(ChatActivity.this, true, AudioManager.STREAM_MUSIC);
                        }
                    }
                });
            }
            // Runs right after the play request, without waiting for the fetch to succeed.
            if (!message.outgoing && !message.isCanceledOrHasExtra()) {
                IMClientApplication.getMessageManager().markMessageRead(message);
            }
        }

        /**
         * As MessageManager's resend: the failed copy goes and the message is sent again, its
         * file uploaded anew.
         */
        @Override
        public void onSendFailClick(ListChatBubbleMessage source) {
            final Message2 message = source.getMessage();
            // The resend runs in the delete's completion whatever its success flag, so the message
            // is dispatched again even if removing the failed copy did not succeed.
            MessageStore.getInstance().deleteMessage(message, new MessageStore.MessageCacheCallback() {
                @Override
                public void onComplete(boolean success) {
                    IMClientApplication.getMessageManager().dispatchMessage(message, false);
                    scheduleDefaultTask();
                }
            });
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press may land on a child view inside the bubble, so this walks up the
            // parents to the bubble that holds the message.
            while (!(view instanceof ListChatBubbleMessage)) {
                view = (View) view.getParent();
            }
            onBubbleLongClick((ListChatBubbleMessage) view);
            return true;
        }

        @Override
        public void onBubbleLongClick(ListChatBubbleMessage source) {
            final Message2 message = source.getMessage();
            // The menu entries are string resource ids, used both for the labels and as switch
            // keys, so the dialog's index maps straight back to an action. For example, a text the
            // user sent successfully gives copy, forward, recall, delete, and index 2 means
            // recall.
            final List<Integer> items = new ArrayList<>();
            if (message.contentType == Message2.MessageType.TEXT) {
                items.add(R.string.copy_to_clickboard);
            }
            if (message.contentType != Message2.MessageType.CALL && message.contentType != Message2.MessageType.UNKNOWN) {
                items.add(R.string.message_forward);
            }
            // Recall is offered only for outgoing messages the server accepted.
            if (message.outgoing && message.sendSuccess) {
                items.add(R.string.message_recall);
            }
            items.add(R.string.delete);
            String[] labels = new String[items.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = getString(items.get(i));
            }
            new AlertDialog.Builder(ChatActivity.this).setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (items.get(which)) {
                        case R.string.copy_to_clickboard:
                            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, message.payload));
                            break;
                        case R.string.message_forward:
                            // Kept until onActivityResult receives the picker's
                            // REQUEST_CODE_FORWARD result and calls forward.
                            forwarding = message;
                            UserPickerActivity.launch(ChatActivity.this, REQUEST_CODE_FORWARD, getString(R.string.message_forward), false, true, true, false, 1, 1, null);
                            break;
                        case R.string.message_recall:
                            IMClientApplication.getMessageManager().sendCancelMessage(message.kind, message.receiverId, message);
                            break;
                        // Delete is the only entry left, so it is the default case.
                        default:
                            MessageStore.getInstance().deleteMessage(message, new MessageStore.MessageCacheCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    scheduleDefaultTask();
                                }
                            });
                    }
                }
            }).show();
        }

        /**
         * Sends a copy of the message being forwarded to the user or team picked.
         */
        void forward(Object target) {
            // The picker yields a Team or a user id as Long; any other object forwards nothing,
            // but forwarding is cleared either way.
            if (target instanceof Team) {
                IMClientApplication.getMessageManager().forwardToTeam(forwarding, (Team) target);
            } else if (target instanceof Long) {
                IMClientApplication.getMessageManager().forwardToUser(forwarding, IMClientApplication.getOnlineUserManager().loadUser((Long) target, true, true));
            }
            forwarding = null;
        }

        @Override
        public void onMentionTapped(UserRecordStore.UserRecord mentionInfo) {
            UserInfoActivity.startWithUserId(ChatActivity.this, mentionInfo.userId);
        }

        /**
         * A video decodes in its bubble only while the bubble is still in the list.
         */
        @Override
        public boolean onVideoEvent(ListChatBubbleMessage chatBubbleMessage) {
            // A bubble that was recycled or detached from the list no longer has it as its parent,
            // so its video is not decoded.
            return chatBubbleMessage.getParent() == messageList;
        }
    }

    /**
     * Sends typed text (with its @-mentions) and voice notes, opens the more panel's pickers (their
     * results come back to handleInputResult) and passes an app's menu clicks on.
     */
    private final class InputListener implements ChatInputFragment.InputListener {
        @Override
        public boolean onSendText(String text) {
            // Text that is empty after trimming is not sent, and false is returned; the text
            // itself goes out untrimmed.
            if (TextUtils.isEmpty(text.trim())) {
                return false;
            }
            IMClientApplication.getMessageManager().sendTextMessage(chatKind, categoryId, text, inputFragment.getMentions());
            scheduleDefaultTask();
            return true;
        }

        /**
         * Hold to talk: a press records (once the microphone is allowed), the release ends the
         * recording, and VoiceRecordListener sends it.
         */
        @Override
        public boolean onVoiceTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // voicePressed is set before the permission request, so that
                // onAudioPermissionGranted, which may run at once, starts recording; p2pAudioMode
                // is cleared so the grant means a voice note and not a call.
                voicePressed = true;
                p2pAudioMode = false;
                ChatPermissionHelper.requestAudioPermission(ChatActivity.this);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Clearing voicePressed on release means a grant that arrives afterwards starts no
                // recording. Stopping the recorder ends the recording, and its listener then sends
                // or drops the note.
                voicePressed = false;
                if (voiceRecorder != null) {
                    voiceRecorder.setRunning(false);
                    voiceRecorder = null;
                }
            }
            return true;
        }

        /**
         * Switching to voice asks for the microphone at once, so that a press can record.
         */
        @Override
        public void onVoiceModeChanged() {
            // The permission is asked for only when inputFragment.textMode is true at the time of
            // this callback.
            if (inputFragment.textMode) {
                p2pAudioMode = false;
                ChatPermissionHelper.requestAudioPermission(ChatActivity.this);
            }
        }

        /**
         * An app menu entry opens its url where it has one, and otherwise tells the app of the
         * click by its key.
         */
        @Override
        public void onAppMenuSelected(AppInfo.AppMenu menu) {
            if (!TextUtils.isEmpty(menu.url)) {
                WeexLauncher.open(ChatActivity.this, IMClientApplication.getAppManager().getApp(categoryId), menu.url, null, null, false);
            } else {
                IMClientApplication.getMessageManager().sendAppEvent(null, categoryId, menu.key, MessageManager.AppEventType.MENU_CLICK, null);
            }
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
            // Location, camera and both call kinds go through the permission helper; photo, file,
            // video and card open their screens directly.
            if (ChatInputFragment.INPUT_ACTION_LOCATION.equals(inputType.key)) {
                ChatPermissionHelper.requestLocationPermission(ChatActivity.this);
            } else if (ChatInputFragment.INPUT_ACTION_CAMERA.equals(inputType.key)) {
                ChatPermissionHelper.requestCameraPermission(ChatActivity.this);
            } else if (ChatInputFragment.INPUT_ACTION_P2P_AUDIO_CALL.equals(inputType.key)) {
                p2pAudioMode = true;
                ChatPermissionHelper.requestAudioPermission(ChatActivity.this);
            } else if (ChatInputFragment.INPUT_ACTION_P2P_VIDEO_CALL.equals(inputType.key)) {
                ChatPermissionHelper.requestAvPermissions(ChatActivity.this);
            } else if (ChatInputFragment.INPUT_ACTION_PHOTO.equals(inputType.key)) {
                startActivityForResult(new Intent(ChatActivity.this, PhotoPickerActivity.class), REQUEST_CODE_PHOTO);
            } else if (ChatInputFragment.INPUT_ACTION_FILE.equals(inputType.key)) {
                startActivityForResult(new Intent(ChatActivity.this, LocalFilesActivity.class), REQUEST_CODE_FILE);
            } else if (ChatInputFragment.INPUT_ACTION_VIDEO.equals(inputType.key)) {
                // A random UUID's MD5 names the video and its thumbnail; handleInputResult later
                // renames both after the video's own MD5.
                String name = HashUtils.md5(UUID.randomUUID().toString());
                VideoRecorderActivity.startFromActivity(ChatActivity.this, AppStorage.getInstance().getVideoPath(name),
                        AppStorage.getInstance().getImageFile(name).getPath());
            } else if (ChatInputFragment.INPUT_ACTION_CARD.equals(inputType.key)) {
                UserPickerActivity.launch(ChatActivity.this, REQUEST_CODE_CARD, getString(R.string.chat_input_type_card),
                        false, false, false, false, 1, 1, null);
            }
        }
    }

    /**
     * These codes and those below share onActivityResult, so every value must be different.
     */
    private static final int REQUEST_CODE_LOCATION = 1;
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_FORWARD = 13;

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
        // p2pAudioMode decides whether a microphone grant starts a call or a recording. A
        // recording starts only while the button is still held and no recorder runs, so a second
        // grant cannot start a second recorder.
        if (p2pAudioMode) {
            startCall("audio");
        } else if (voicePressed && voiceRecorder == null) {
            startVoiceRecording();
        }
    }

    final void onCameraPermissionGranted() {
        // The file is named after the current second, and it is kept in cameraFile for
        // onActivityResult.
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
        // The chat's id serves as the call target.
        intent.putExtra(CallManager.CALL_TARGET, categoryId);
        intent.putExtra(CallManager.CALL_MEDIA_TYPE, mediaType);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper turns the grant results into the matching on*PermissionGranted call or a
        // refusal dialog.
        ChatPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * A picked location goes as a map message (the address JSON the map screen returns); a
     * camera picture as an image message stored under its MD5.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // handleInputResult claims its own request codes even on a cancelled result, so those
        // never reach the checks below.
        if (handleInputResult(requestCode, resultCode, data)) {
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        // A location result counts only when it carries the address extra.
        if (requestCode == REQUEST_CODE_LOCATION && data != null && data.hasExtra(BaiduMapActivity.EXTRA_ADDRESS)) {
            IMClientApplication.getMessageManager().sendMapMessage(chatKind, categoryId, data.getStringExtra(BaiduMapActivity.EXTRA_ADDRESS));
        } else if (requestCode == REQUEST_CODE_CAMERA && cameraFile != null && cameraFile.exists()) {
            sendImageFile(cameraFile);
        }
        // A forward result sends the message to the first object the user picker holds, and only
        // if a message is waiting in forwarding.
        if (requestCode == REQUEST_CODE_FORWARD && bubbleEvents.forwarding != null) {
            bubbleEvents.forward(UserPickerToolbar.getObjects().get(0));
        }
        if (requestCode == ListChatBubbleMessage.ACTIVITY_REQUEST_CODE_FULL_MESSAGE && data != null) {
            UserInfoActivity.startWithUserId(this, data.getLongExtra(FullScreenMessageActivity.USER_ID, 0));
        }
        // Reached after any OK result not claimed by handleInputResult, so the list is refreshed
        // even when none of the branches above applied.
        scheduleDefaultTask();
    }

    /**
     * Must equal the request code VideoRecorderActivity.startFromActivity uses, since that call
     * takes none from here.
     */
    private static final int REQUEST_CODE_VIDEO = 19; // VideoRecorderActivity.startFromActivity's
    private static final int REQUEST_CODE_PHOTO = 20;
    private static final int REQUEST_CODE_FILE = 21;
    private static final int REQUEST_CODE_CARD = 22;
    private static final int REQUEST_CODE_CHAT_INFO = 23;

    /**
     * Results of the more panel's pickers, the @ picker (its fragment's) and the info screen;
     * false for the others. Picked photos and recordings are sent under their MD5, the upload's
     * key; a card is the picked user's.
     */
    private boolean handleInputResult(int requestCode, int resultCode, Intent data) {
        // The @ picker's result goes back to the input fragment, then falls through to the refresh
        // and returns true.
        if (requestCode == ChatInputFragment.REQUEST_CODE_AT_PICKER) {
            inputFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_CODE_CHAT_INFO) {
            if (resultCode == ChatInfoActivity.RESULT_CODE_QUIT) {
                finish();
            } else if (resultCode == RESULT_OK && data != null) {
                // the one-to-one chat became a discussion: it goes on there
                start(this, Message2.ChatKind.valueOf(data.getIntExtra(EXTRA_CHAT_CATEGORY, chatKind.value())), data.getLongExtra(EXTRA_CATEGORY_ID, categoryId));
                finish();
            }
        } else if (requestCode != REQUEST_CODE_PHOTO && requestCode != REQUEST_CODE_FILE && requestCode != REQUEST_CODE_VIDEO && requestCode != REQUEST_CODE_CARD) {
            return false;
        } else if (resultCode != RESULT_OK || data == null) {
            return true;
        } else if (requestCode == REQUEST_CODE_PHOTO) {
            // The photo picker returns a JSON array of path strings; each path is sent as its own
            // image message.
            for (Object path : JSON.parseArray(data.getStringExtra(PhotoPickerActivity.RESULT_SELECTED))) {
                sendImageFile(new File((String) path));
            }
        } else if (requestCode == REQUEST_CODE_FILE) {
            String path = data.getStringExtra(FileActivity.FILE_NAME);
            IMClientApplication.getMessageManager().sendFileMessage(chatKind, categoryId, HashUtils.md5File(path), new File(path));
        } else if (requestCode == REQUEST_CODE_VIDEO) {
            File video = new File(data.getStringExtra(VideoRecorderActivity.VIDEO_PATH));
            File thumb = new File(data.getStringExtra(VideoRecorderActivity.IMAGE_PATH));
            // The video's MD5 names both stored files and is passed as both keys of the video
            // message.
            String md5 = HashUtils.md5File(video.getPath());
            // where a video message keeps its files (Message2.VideoInfo)
            File stored = AppStorage.getInstance().getVideoFile(md5);
            File storedThumb = AppStorage.getInstance().getImageFile(md5 + Message2.SMALL_IMAGE_EXT);
            video.renameTo(stored);
            thumb.renameTo(storedThumb);
            IMClientApplication.getMessageManager().sendVideoMessage(chatKind, categoryId, md5, md5, stored, storedThumb);
        } else {
            // The card picker holds a user id as Long; only the first selection is sent.
            Contact user = IMClientApplication.getOnlineUserManager().loadUser((Long) UserPickerToolbar.getObjects().get(0), true, true);
            IMClientApplication.getMessageManager().sendCardMessage(chatKind, categoryId, user);
        }
        scheduleDefaultTask();
        return true;
    }

    /**
     * Sends a picture of the camera or the photo picker with its size, under its MD5.
     */
    private void sendImageFile(File image) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, which fills outWidth and outHeight without allocating the
        // pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), bounds);
        IMClientApplication.getMessageManager().sendImageMessage(chatKind, categoryId, HashUtils.md5File(image.getPath()),
                null, bounds.outWidth, bounds.outHeight, image.length(), image, null);
    }

    /**
     * Whether the voice button is held, and the recorder of the voice note it records.
     */
    private boolean voicePressed;
    private AudioRecorder voiceRecorder;

    private void startVoiceRecording() {
        // The random name is temporary; VoiceRecordListener moves the file to its MD5 name once
        // encoding ends.
        String path = AppStorage.getInstance().getVoicePath(HashUtils.md5(UUID.randomUUID().toString()));
        voiceRecorder = new AudioRecorder(path);
        voiceRecorder.listener = new VoiceRecordListener(path);
        // The running flag is set before the thread starts, and releasing the button clears it to
        // end the recording.
        voiceRecorder.setRunning(true);
        voiceRecorder.prepare();
        Thread thread = new Thread(voiceRecorder);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Sends a finished recording as a voice note of whole seconds, stored under its MD5 as
     * AddAudioDialog stores one; a recording under MIN_VOICE_MS (the least AddAudioDialog lets
     * be kept) is dropped.
     */
    private final class VoiceRecordListener implements AudioRecorder.RecordListener {
        /**
         * 500 ms; for example, a 400 ms recording is deleted and nothing is sent.
         */
        private static final int MIN_VOICE_MS = 500;
        private final String path;
        private long durationMs;

        VoiceRecordListener(String path) {
            this.path = path;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onLevel(float peakLevel, long duration) {
            // The duration of the last level report is taken as the length of the recording.
            durationMs = duration;
        }

        @Override
        public void onEncodeDone() {
            File recorded = new File(path);
            if (durationMs < MIN_VOICE_MS) {
                recorded.delete();
                return;
            }
            String md5 = HashUtils.md5File(path);
            File voice = AppStorage.getInstance().getVoiceFile(md5);
            recorded.renameTo(voice);
            // Integer division gives whole seconds, so 2700 ms goes out as 2.
            IMClientApplication.getMessageManager().sendVoiceMessage(chatKind, categoryId, md5, durationMs / 1000, voice);
            scheduleDefaultTask();
        }

        @Override
        public void onFailed() {
            Toast.makeText(ChatActivity.this, R.string.string_has_no_record_audio_permission, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSilent() {
            Toast.makeText(ChatActivity.this, R.string.string_record_audio_get_nothing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Buttons of ChatPermissionHelper's "refused for good" dialogs: cancel, or open this app's
     * system settings page.
     */
    static class LocationCancelListener implements DialogInterface.OnClickListener {
        /**
         * The settings subclasses use this activity to open the system page.
         */
        final ChatActivity activity;

        LocationCancelListener(ChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * This and the other per-permission subclasses add no behaviour beyond their parent.
     */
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
            // Opens the system app-details page for this package, where the user can grant the
            // refused permission.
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
