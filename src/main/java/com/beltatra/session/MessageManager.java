/*
 * Sends outgoing messages and pulls incoming ones through a single shared instance. Outgoing
 * messages are built by createMessage, saved locally and posted by sendMessage; voice, file, video
 * and image messages are uploaded through ApiHelper first and marked failed if the file or upload
 * is missing. syncMessages compares server counters with local cursors and starts the team
 * compare, unread user and app fetches, which parse replies, apply status rows, save the batch
 * through MessageStore and refresh RecentMessageStore. Cursors, versions and unconfirmed status
 * updates are kept per user through save and load, and one listener field receives all progress
 * callbacks.
 */
package com.beltatra.session;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.LongSparseArray;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.banbi.R;
import com.beltatra.data.MarkReadTask;
import com.beltatra.data.MessageDatabase;
import com.beltatra.data.MessageStore;
import com.beltatra.data.SyncStatusTask;
import com.beltatra.helper.JsonUtils;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.ChatHistory;
import com.beltatra.model.ClientStatus;
import com.beltatra.model.Contact;
import com.beltatra.model.FaceManager;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.model.UserRecordStore;
import com.beltatra.util.IoUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.DateUtil;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.FileDownloader;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class MessageManager implements StateStore {
    /**
     * Each STATE_ preference key is stored with userSuffix() appended, so accounts on one device
     * keep separate cursors and versions; user 42, for example, writes
     * Messages_userMaxStatusID_42.
     */
    private static final String STATE_APP_MESSAGE_VERSION = "Messages_appMessageVersion";
    public static final String SPLIT_TYPE_IMAGE = "image";
    public static final String SPLIT_TYPE_TEXT = "text";
    private static final String STATE_TEAM_MAX_STATUS_ID = "Messages_teamMaxStatusID";
    private static final String STATE_TEAM_MESSAGE_VERSION = "Messages_teamMessageVersion";

    private static final String STATE_APP_MAX_STATUS_ID = "Messages_appMaxStatusID";
    /**
     * Not used as a file name directly: save and load pass it through buildStatusKey, which
     * prefixes a server hash and the user ID.
     */
    private static final String STATE_STATUS_FILENAME = "status.bin";
    private static final String STATE_USER_MESSAGE_VERSION = "Messages_userMessageVersion";
    private static final String STATE_USER_MAX_STATUS_ID = "Messages_userMaxStatusID";


    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static MessageManager instance = new MessageManager();
    /**
     * Server message versions per chat kind, taken from UnreadUsersVer, TMV (via
     * TeamCompareHandler) and UnreadAppsVer. syncMessages refetches users or teams when the value
     * differs from the server's, but apps only when the local value is lower. load and isReady set
     * -1 when nothing is stored.
     */
    long userMessageVersion;
    long teamMessageVersion;
    long appMessageVersion;
    /**
     * Set by armUserCursorReset and cleared by the next getUserStatusMaxId call, which then
     * returns Long.MAX_VALUE once.
     */
    public boolean userCursorReset;
    /**
     * Highest status-record ID applied so far for user, team and app messages. Fetches send them
     * as StatusMaxID or TeamStatusMaxID, raise them to the largest row ID in each reply, and when
     * a reply carries no status rows set them to the start value passed in, if that is above zero.
     * They are -1 after load finds nothing and after isReady.
     */
    public long userStatusMaxId;
    public long teamStatusMaxId;
    public long appStatusMaxId;
    public long syncCursor;
    public Context context;
    /**
     * Counts sync work in progress; syncMessages resets it to zero. The team compare adds one
     * before its request and TeamCompareHandler removes it; the unread and app fetches add one
     * while handling a reply and remove it in a finally block, so they leave it unchanged overall.
     */
    public AtomicInteger pendingRequestCount = new AtomicInteger(0);

    /**
     * Overwritten by every user, app or team fetch reply: true only when the reply has PA equal to
     * 1.
     */
    public boolean pendingAlert = false;
    /**
     * Messages with an app event in flight, keyed by clientId. sendAppEvent adds them and removes
     * them 8 seconds after the server replies; isReady clears the map and isSending reads it.
     */
    public Map<String, Message2> sendingMessages = new HashMap<String, Message2>();
    /**
     * Status updates not yet confirmed by the server, keyed by clientId. sendStatusUpdate adds an
     * entry once the local status save completes and removes it when the request succeeds with a
     * body; save and load keep the map across restarts with Java serialization, and
     * resendPendingStatuses posts each entry again.
     */
    private Map<String, Message2> pendingStatusUpdates = new HashMap<String, Message2>();

    /**
     * A synced status of a message saved before is written after the batch has told the
     * conversations of its changes; they hear of it again once it is written, so an open chat
     * shows it.
     */
    private static final MessageStore.MessageCacheCallback STATUS_SAVED = new MessageStore.MessageCacheCallback() {
        @Override
        public void onComplete(boolean success) {
            RecentMessageStore recent = RecentMessageStore.getInstance();
            recent.beginUpdate();
            recent.dirty = true;
            recent.endUpdate();
        }
    };
    /**
     * Outgoing messages this manager has created or redispatched, appended by initMessage and
     * removed only 3 seconds after notifyMessageUpdated is called for them; hasMessage searches it
     * by clientId.
     */
    private ArrayList<Message2> recentMessages = new ArrayList<Message2>();

    private MessageManager() {
    }

    public static MessageManager getInstance() {
        return instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Linear scan by clientId, so it finds a message only while it is still held in
     * recentMessages.
     */
    public boolean hasMessage(Message2 message) {
        for (Message2 m : recentMessages) {
            if (m.clientId.equals(message.clientId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only while an app event for the message is in flight or within 8 seconds of its reply
     * (see sendAppEvent).
     */
    public boolean isSending(Message2 message) {
        return sendingMessages.containsKey(message.clientId);
    }

    private boolean isPendingAlert() {
        return pendingAlert;
    }


    /**
     * Posts each unconfirmed status again with the JSON held in its extraJson. Because the
     * clientId is already in pendingStatusUpdates, sendStatusUpdate skips the local save and only
     * repeats the request; entries leave the map only when a request succeeds with a body.
     */
    public void resendPendingStatuses() {
        for (Message2 message : pendingStatusUpdates.values()) {
            sendStatusUpdate(message, message.extraJson);
        }
    }

    private void armUserCursorReset() {
        userCursorReset = true;
    }

    /**
     * Marks local messages of one chat read through lastId on the MessageStore executor;
     * MarkReadTask does the update with where-arguments kind value, contact ID and lastId, in that
     * order. A user chat with one's own account is filed under ContactManager.MY_DEVICE_USER_ID
     * (see parseMessages), so that ID is substituted first. Fetch replies without per-sender
     * unread IDs call this with contact -1 and Long.MAX_VALUE.
     */
    public static void markMessagesRead(Message2.ChatKind kind, long contactId, long lastId) {
        MessageStore store = MessageStore.getInstance();
		if (kind == Message2.ChatKind.USER_MESSAGE && contactId == LoginInformation.getInstance().userId) {
			contactId = ContactManager.MY_DEVICE_USER_ID;
		}

        ContentValues values = new ContentValues();
        values.put("isRead", true);

        String[] whereArgs = new String[] { String.valueOf(kind.value()), String.valueOf(contactId), String.valueOf(lastId) };
        MessageDatabase db = store.getDatabase();
        store.executor.execute(new MarkReadTask(store, db, values, whereArgs, kind, contactId));
    }

    private long getUserStatusMaxId() {
        // Once armed, the next read returns Long.MAX_VALUE and clears the flag.
        if (userCursorReset) {
            userCursorReset = false;
            return Long.MAX_VALUE;
        }
        return userStatusMaxId;
    }

    private long getTeamStatusMaxId() {
        return teamStatusMaxId;
    }

    private long getSyncCursor() {
        return syncCursor;
    }

    private void setSyncCursor(long cursor) {
        this.syncCursor = cursor;
    }

    private long getAppStatusMaxId() {
        return appStatusMaxId;
    }

    /**
     * Stores a status JSON for a message and posts it. On the first call for a clientId it sets
     * extraJson and saves the status locally, adding the message to pendingStatusUpdates only when
     * that save completes; while an entry exists, later calls skip this and post message.extraJson
     * as already stored, ignoring statusJson. A successful reply with a body removes the pending
     * entry; any failure leaves it for resendPendingStatuses.
     */
    public void sendStatusUpdate(final Message2 message, String statusJson) {
        if (!pendingStatusUpdates.containsKey(message.clientId)) {
            message.setExtraJson(statusJson);
            MessageStore store = MessageStore.getInstance();
            store.updateStatus(message.messageId, statusJson, new MessageStore.MessageCacheCallback() {
                @Override
                public void onComplete(boolean success) {
                    pendingStatusUpdates.put(message.clientId, message);
                }
            });
        }

        // Team and app updates carry the chat ID; user updates carry the session ID, the status
        // again as SourceStatus, and the other party as Target.
        HashMap<String, Object> params = new HashMap<String, Object>(5);
        params.put("ID", message.messageId);
        params.put("Status", message.extraJson);

        if (message.kind == Message2.ChatKind.TEAM_MESSAGE) {
            params.put("TeamID", message.receiverId);
        } else if (message.kind == Message2.ChatKind.APP_MESSAGE) {
            params.put("AppID", message.receiverId);
        } else {
            params.put("SID", message.sessionId);
            params.put("SourceStatus", message.extraJson);
            // User
            if (message.receiverId == ContactManager.MY_DEVICE_USER_ID) {
                params.put("Target", LoginInformation.getInstance().getCurrentUser().userId);
            } else {
                params.put("Target", message.receiverId);
            }
        }

        String value = "";
        switch (message.kind) {
            case USER_MESSAGE:
                value = "/api/Message/SetMessageStatus";
                break;
            case TEAM_MESSAGE:
                value = "/api/Message/SetTeamMessageStatus";
                break;
            case APP_MESSAGE:
                value = "/api/Message/SetAppMessageStatus";
                break;
        }
        // The callback returns true in every case and ignores statusCode; only a success with a
        // non-null body clears the pending entry.
        ApiHelper.getInstance().addRequest(value, params, true, false, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {
                if (succeeded && response != null) {
                    response.toString();
                    DebugLog.d();

                    pendingStatusUpdates.remove(message.clientId);
                }

                return true;
            }
        });
    }

    /**
     * Builds a HISTORY message for a user chat whose payload is the JSON of a ChatHistory made
     * from the given messages. Like every send helper here it runs createMessage, saveMessage,
     * sendMessage in that order: the message is registered in recentMessages, written locally
     * before any request, then posted.
     */
    private void addUserHistory(Collection<Message2> historyList, Contact user) {
        Message2 msg = createMessage(Message2.ChatKind.USER_MESSAGE, user.userId, Message2.MessageType.HISTORY);
        ChatHistory history = new ChatHistory(context, historyList);
        msg.content = history;
        msg.setPayload(msg.getContentInfo().toJson());
        saveMessage(msg);

        sendMessage(msg);
    }

    /**
     * Same as addUserHistory for a team chat, addressed to team.getId().
     */
    private void addTeamHistory(Collection<Message2> historyList, Team team) {
        Message2 msg = createMessage(Message2.ChatKind.TEAM_MESSAGE, team.getId(), Message2.MessageType.HISTORY);
        ChatHistory history = new ChatHistory(context, historyList);
        msg.content = history;
        msg.setPayload(msg.getContentInfo().toJson());
        saveMessage(msg);

        sendMessage(msg);
    }

    /**
     * Forwards a copy to a user: the clone is retargeted and passed to dispatchMessage as a new
     * message, which resets its sender, date and flags through initMessage. If cloning fails the
     * error is only printed and nothing is sent.
     */
    public void forwardToUser(Message2 message, Contact user) {
        try {
            Message2 msg = (Message2) message.clone();
            msg.kind = Message2.ChatKind.USER_MESSAGE;
            msg.receiverId = user.userId;

            dispatchMessage(msg, true);
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
    }

    public void forwardToTeam(Message2 message, Team team) {
        try {
            Message2 msg = (Message2) message.clone();
            // The mention store is kept only when the source is a message of this same team; any
            // other source gets an empty UserRecordStore.
            if (message.kind != Message2.ChatKind.TEAM_MESSAGE || message.receiverId != team.getId()) {
                msg.extraInfo = new UserRecordStore();	// Clear @
            }
            msg.kind = Message2.ChatKind.TEAM_MESSAGE;
            msg.receiverId = team.getId();

            dispatchMessage(msg, true);
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resends or forwards a message by content type. It first resets the message with initMessage,
     * which also appends it to recentMessages. Text, subscription, card, link and map messages are
     * rebuilt through their send helpers, which create a separate new Message2. HISTORY always,
     * and FILE, VIDEO and VOICE when newMessage is true, copy the payload into a fresh message and
     * post it without uploading; with newMessage false the local file is uploaded again. TIP
     * messages are not sent, and IMAGE first makes sure the original image is on disk.
     */
    public void dispatchMessage(final Message2 message, boolean newMessage) {
        initMessage(message);

        switch (message.contentType) {
            case TEXT:
                sendTextMessage(message.kind, message.receiverId, message.payload, message.getExtraInfo());
                return;
            case SUBSCRIPTION:
                sendSubscriptionMessage(message.kind, message.receiverId, message.getAppInfo());
                return;
            case CARD: {
                sendCardMessage(message.kind, message.receiverId, message.getCardInfo().getUser());
                return;
            }
            case LINK: {
                sendLinkMessage(message.kind, message.receiverId, message.getLinkInfo().title, message.getLinkInfo().summary, message.getLinkInfo().url, message.getLinkInfo().imageUrl);
                return;
            }
            case HISTORY: {
                Message2 msg = createMessage(message.kind, message.receiverId, Message2.MessageType.HISTORY);
                msg.setPayload(message.payload);
                saveMessage(msg);

                sendMessage(msg);
                return;
            }
            case TIP: {
                return;
            }
            case MAP: {
                sendMapMessage(message.kind, message.receiverId, message.payload);
                return;
            }
            case FILE:
                // A new message posts its payload as is; otherwise the file named by getFileName()
                // is uploaded again, and with no file name the method returns without sending or
                // marking anything failed.
                if (newMessage) {
                    Message2 msg = createMessage(message.kind, message.receiverId, Message2.MessageType.FILE);
                    msg.setPayload(message.payload);
                    saveMessage(msg);

                    sendMessage(msg);
                } else {
                    if (message.getFileName() == null) {
                        return;
                    }

                    // TODO: 此处应该用AsyncTask？
                    File file = new File(message.getFileName());
                    sendFileMessage(message.kind, message.receiverId, message.getFileInfo().name, file);
                }
                return;
            case VIDEO:
                if (newMessage) {
                    Message2 msg = createMessage(message.kind, message.receiverId, Message2.MessageType.VIDEO);
                    msg.setPayload(message.payload);
                    saveMessage(msg);

                    sendMessage(msg);
                } else {
                    // sendVideoMessage gets the video info's md5 field as the file name and
                    // getMd5() as the MD5, together with the stored video and thumbnail files.
                    sendVideoMessage(message.kind, message.receiverId, message.getVideoInfo().md5, message.getVideoInfo().getMd5(), message.getVideoInfo().getFile(), message.getVideoInfo().getThumbFile());
                }
                return;
            case VOICE:
                if (newMessage) {
                    Message2 msg = createMessage(message.kind, message.receiverId, Message2.MessageType.VOICE);
                    msg.setPayload(message.payload);
                    saveMessage(msg);

                    sendMessage(msg);
                } else {
                    // The voice file is looked up in AppStorage by the MD5 held in the voice info.
                    File voiceFile = AppStorage.getInstance().getVoiceFile(message.getVoiceInfo().md5);
                    sendVoiceMessage(message.kind, message.receiverId, message.getVoiceInfo().md5, message.getVoiceInfo().length, voiceFile);
                }
                return;
            case IMAGE: {
                // If the original image is not on disk, ImageDownloader is asked for it and the
                // send continues in its callback: success sends the now local file, failure shows
                // a toast and marks this message failed. The return after the request keeps the
                // code below from sending a second time.
                final File imageFile = AppStorage.getInstance().getImageFile(message.getImageInfo().path);
                ImageDownloader downloader = ImageDownloader.getInstance();
                if (!imageFile.exists()) {
                    downloader.displayImage(message.getImageThumbPath(), message.getImageInfo().path, null, true, new ImageDownloader.BitmapCallback() {
                        @Override
                        public Bitmap fetchBitmap(String url) {
                            return null;
                        }

                        @Override
                        public void onResult(boolean succeeded, Bitmap bitmap) {
                            if (succeeded) {
                                sendImageFile(message, imageFile);
                            } else {
                                Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
                                markSendFailed(message);
                                notifyMessageUpdated(message);
                            }
                        }
                    });
                    return;
                }

                sendImageFile(message, imageFile);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Makes or reuses the chat-window thumbnail, then calls sendImageMessage. A thumbnail is only
     * used when the image info reports hasLength; an existing thumbnail file is reused unchanged,
     * while a missing one is decoded scaled from the source, passed through
     * BitmapUtil.compressBitmap with 300 by 300, and written as JPEG at quality 50. If the
     * thumbnail file cannot be opened, the image goes out without a thumbnail and without a
     * thumbnail MD5.
     */
    private void sendImageFile(Message2 message, File srcFile) {
        File thumbFile = null;

        if (message.getImageInfo().hasLength) {
            thumbFile = AppStorage.getInstance().getImageFile(message.getImageInfo().getThumbPath());
        }
        try {
            if (thumbFile != null && !thumbFile.exists()) {   // Create scaled down image for chat window.
                FileOutputStream out = new FileOutputStream(thumbFile);
                Bitmap bitmap = BitmapUtil.decodeScaledFile(srcFile.getAbsolutePath());

                BitmapUtil.compressBitmap(bitmap, 300, 300)
                        .compress(Bitmap.CompressFormat.JPEG, 50, out);
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            thumbFile = null;
        }

        // The thumbnail MD5 goes to sendImageMessage as extraMd5 and is null when there is no
        // thumbnail.
        sendImageMessage(message.kind, message.receiverId, message.getImageInfo().path, thumbFile == null ? null : HashUtils.md5File(thumbFile.getPath())
                , message.getImageInfo().width, message.getImageInfo().height, message.getImageInfo().length, srcFile, thumbFile);
    }

    /**
     * Starts a call by saving a CALL message whose payload holds the media type lowercased, so a
     * value Xy gives {"type":"xy"}, then posting receiver, type and roomInfo to /api/webrtc/call.
     * The message is not passed to sendMessage: CallStartHandler takes the server message IDs from
     * the reply, replaces the payload with roomInfo and the type as MediaType.value() returns it,
     * saves it, and then reports to the callback.
     */
    private void startCall(Message2.ChatKind kind, long contactId, CallManager.MediaType mediaType, String roomInfo, final CallManager.CallCallback callback) {
        final Message2 msg = createMessage(kind, contactId, Message2.MessageType.CALL);
        String type = mediaType.value().toLowerCase();
        msg.setPayload("{\"type\":\"" + type + "\"}");
        saveMessage(msg);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("receiver", contactId);
        params.put("type", type);
        params.put("roomInfo", roomInfo);

        (new JSONObject(params)).toString();
        DebugLog.d();
        ApiHelper.getInstance().addRequest("/api/webrtc/call", params, true, false, new CallStartHandler(this, msg, callback, roomInfo, mediaType));
    }

    /**
     * 发送取消消息。
     */
    public void sendCancelMessage(Message2.ChatKind kind, long contactId, Message2 message) {
        // The payload names the target by its ID and SID. Once the server accepts this CANCELING
        // message, the reply handler in sendMessage calls cancelMessage, which marks the target
        // CANCELED locally.
        Message2 msg = createMessage(kind, contactId, Message2.MessageType.CANCELING);
        JSONObject object = new JSONObject();
        object.put("ID", message.messageId);
        object.put("SID", message.sessionId);
        msg.setPayload(object.toJSONString());
        saveMessage(msg);

        sendMessage(msg);
    }

    /**
     * extraInfo is the mention store; for team chats sendMessage posts its records as the At
     * field.
     */
    public void sendTextMessage(Message2.ChatKind kind, long contactId, String payload, UserRecordStore extraInfo) {
        Message2 msg = createMessage(kind, contactId, Message2.MessageType.TEXT);
        msg.setPayload(payload);
        msg.extraInfo = extraInfo;
        saveMessage(msg);

        sendMessage(msg);
    }

    public void sendSubscriptionMessage(Message2.ChatKind kind, long contactId, AppInfo appInfo) {
        Message2 msg = createMessage(kind, contactId, Message2.MessageType.SUBSCRIPTION);
        // The payload is the app info as JSON from AppManager.toJson.
        msg.setPayload(AppManager.toJson(appInfo));
        saveMessage(msg);

        sendMessage(msg);
    }

    public void sendCardMessage(Message2.ChatKind kind, long contactId, Contact user) {
        Message2 msg = createMessage(kind, contactId, Message2.MessageType.CARD);
        // CardInfo and LinkInfo are inner classes of Message2, so they are created through the new
        // message with msg.new.
        msg.setPayload(msg.new CardInfo(user).toJson());
        saveMessage(msg);

        sendMessage(msg);
    }

    public void sendLinkMessage(Message2.ChatKind kind, long contactId, String title, String description, String url, String imageUrl) {
        Message2 msg = createMessage(kind, contactId, Message2.MessageType.LINK);
        msg.setPayload(msg.new LinkInfo(url, imageUrl, title, description).toJson());
        saveMessage(msg);

        sendMessage(msg);
    }

    public void sendMapMessage(Message2.ChatKind kind, long contactId, String payload) {
        Message2 msg = createMessage(kind, contactId, Message2.MessageType.MAP);
        msg.setPayload(payload);
        saveMessage(msg);

        sendMessage(msg);
    }

    /**
     * Saves a voice message before checking the file, so a missing file still leaves a failed
     * message behind, with a toast. The upload is keyed by the message's clientId and names the
     * file by its MD5; the message is posted only after the upload succeeds, and an upload failure
     * marks it failed.
     */
    public void sendVoiceMessage(Message2.ChatKind kind, long contactId, final String md5, long length, final File voiceFile) {
        final Message2 msg = createMessage(kind, contactId, Message2.MessageType.VOICE);
        msg.setPayload(Message2.buildVoiceContent(md5, length));
        saveMessage(msg);

        if (!voiceFile.exists()) {
            Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
            markSendFailed(msg);
            notifyMessageUpdated(msg);
            return;
        }

        ApiHelper.getInstance().addUploadTask(0, false, msg.clientId, md5, null, md5, null, voiceFile.getPath(), null, ApiHelper.UploadType.MD5, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {
                if (succeeded) {
                    sendMessage(msg);
                } else {
                    markSendFailed(msg);
                    notifyMessageUpdated(msg);
                }

                return true;
            }
        });
    }

    /**
     * Same flow as sendVoiceMessage for a file, with the absolute path kept in attachmentPath. The
     * upload's first argument is the team ID for team chats and 0 for others. When the upload
     * reply has a non-empty md5Data, the payload is rebuilt with that value appended to the name,
     * e.g. name report.pdf and md5Data ab12 give report.pdf-ab12, before the message is posted.
     */
    public void sendFileMessage(Message2.ChatKind kind, long contactId, final String name, final File file) {
        final Message2 msg = createMessage(kind, contactId, Message2.MessageType.FILE);
        msg.setPayload(Message2.buildFileContent(name, file));
        msg.attachmentPath = file.getAbsolutePath();
        saveMessage(msg);

        if (!file.exists()) {
            Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
            markSendFailed(msg);
            notifyMessageUpdated(msg);
            return;
        }

        ApiHelper.getInstance().addUploadTask(kind != Message2.ChatKind.TEAM_MESSAGE ? 0 : contactId, true, msg.clientId, name, null, name, null, file.getPath(), null,
                ApiHelper.UploadType.MD5, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {
                if (succeeded) {
                    if (response.containsKey("md5Data") && response.getString("md5Data").length() > 0) {
                        msg.setPayload(Message2.buildFileContent(name + "-" + response.getString("md5Data"), file));
                    }
                    sendMessage(msg);
                } else {
                    markSendFailed(msg);
                    notifyMessageUpdated(msg);
                }

                return true;
            }
        });
    }

    public void sendVideoMessage(Message2.ChatKind kind, long contactId, String name, String md5, File videoFile, File thumbFile) {
        final Message2 msg = createMessage(kind, contactId, Message2.MessageType.VIDEO);
        msg.setPayload(Message2.buildVideoContent(name, videoFile));
        saveMessage(msg);
        DebugLog.d();

        if (!videoFile.exists()) {
            Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
            markSendFailed(msg);
            notifyMessageUpdated(msg);
            return;
        }

        // If md5 begins with the file name, the MD5 of the thumbnail file is uploaded in its
        // place; any other md5, or null, is passed through. For example name clip with md5 clip-3f
        // uses the thumbnail's MD5.
        String uploadMd5 = md5 != null && md5.startsWith(name) ? HashUtils.md5File(thumbFile.getPath()) : md5;
        // The video is uploaded under its name and the thumbnail under name + ".small"; the
        // message is posted only after the upload succeeds.
        ApiHelper.getInstance().addUploadTask(0, false, msg.clientId, name, uploadMd5, name, name + ".small", videoFile.getPath(),
                thumbFile == null ? null : thumbFile.getPath(),
                ApiHelper.UploadType.MD5, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {
                if (succeeded) {
                    sendMessage(msg);
                } else {
                    markSendFailed(msg);
                    notifyMessageUpdated(msg);
                }

                return true;
            }
        });
    }

    /**
     * Sends an image message. extraMd5 is the thumbnail's MD5 given by sendImageFile, or null. The
     * upload pairs the original with path + ".small" for the thumbnail.
     */
    public void sendImageMessage(Message2.ChatKind kind, long contactId, final String path, final String extraMd5, final int width, final int height, final long length, final File imageFile, final File thumbFile) {
        // The payload records whether a thumbnail exists. As with files, a non-empty md5Data in
        // the upload reply is appended to the path with '-', and the image content is rebuilt with
        // the same width, height and length before posting.
        final Message2 msg = createMessage(kind, contactId, Message2.MessageType.IMAGE);
        msg.setPayload(Message2.buildImageContent(path, width, height, length, thumbFile != null));
        saveMessage(msg);

        if (!imageFile.exists()) {
            Toast.makeText(context, context.getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
            markSendFailed(msg);
            notifyMessageUpdated(msg);
            return;
        }

        ApiHelper.getInstance().addUploadTask(0, false, msg.clientId, path, extraMd5, path, path + ".small", imageFile.getPath(),
                thumbFile == null ? null : thumbFile.getPath(),
                ApiHelper.UploadType.MD5, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {
                if (succeeded) {
                    if (response.containsKey("md5Data") && response.getString("md5Data").length() > 0) { //如果webserver返回了md5data 则
                        msg.setPayload(Message2.buildImageContent(path + '-' + response.getString("md5Data").toString(), width, height, length, thumbFile != null));
                    }
                    sendMessage(msg);
                } else {
                    markSendFailed(msg);
                    notifyMessageUpdated(msg);
                }

                return true;
            }
        });
    }

    /**
     * Records a failed send: messageId becomes -1 and failed is set, the message is saved, and the
     * listener hears of it when the save completes. Because failed is set, any later sendMessage
     * call for this object returns at once. A failed CANCELING message also shows a toast.
     */
    private void markSendFailed(final Message2 message) {
        message.messageId = -1;
        message.failed = true;
        MessageStore.getInstance().saveMessage(message, true, new MessageStore.MessageCacheCallback() {
            @Override
            public void onComplete(boolean success) {
                notifyMessageUpdated(message);
            }
        });

        if (message.contentType == Message2.MessageType.CANCELING) {
            Toast.makeText(context, context.getString(R.string.cancel_message_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds every outgoing message: kind, receiver and content type are set here and the rest by
     * initMessage, which also registers it in recentMessages.
     */
    public Message2 createMessage(Message2.ChatKind kind, long contactId, Message2.MessageType type) {
        Message2 msg = new Message2();
        msg.kind = kind;
        msg.receiverId = contactId;
        msg.contentType = type;

        initMessage(msg);
        return msg;
    }

    /**
     * Resets a message to an unsent outgoing state: no server ID (0), read, canceled and outgoing
     * set, failed and sendSuccess cleared, date now, and sender the logged-in user. clientId and
     * payload are not touched here. The message is appended to recentMessages on every call,
     * redispatches included.
     */
    private void initMessage(Message2 msg) {
        msg.messageId = 0;
        msg.read = true;
        msg.canceled = true;
        msg.outgoing = true;
        msg.failed = false;
        msg.sendSuccess = false;
        msg.date = Calendar.getInstance().getTime();
        msg.senderUid = LoginInformation.getInstance().userId;

        recentMessages.add(msg);
    }

    /**
     * Send message to remote server.
     */
    public void sendMessage(final Message2 message) {
        // Posts only a message that has neither succeeded nor failed; retrying a failed one needs
        // a fresh message, which dispatchMessage and the send helpers create. The request carries
        // clientId as UUID, the content type and the content, with the chat target added per kind,
        // and the recent list is updated before it goes out. In the reply, refuse marks the
        // message failed; otherwise the server ID and optional SID are stored, sendSuccess is set,
        // and the listener is told once the save completes.
        if (message.sendSuccess || message.failed) {
            return;
        }

        message.clientType = ClientStatus.ClientType.MOBILE;

        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("UUID", message.clientId);
        // Image messages go out with the TEXT type value; text content has face marks turned back
        // into their keys by encodeTokens, and any other type sends its payload unchanged.
        params.put("Type", (message.contentType == Message2.MessageType.IMAGE ? Message2.MessageType.TEXT : message.contentType).value());
        params.put("Content", message.contentType == Message2.MessageType.TEXT ? encodeTokens(message.payload) : message.payload);

        String value = "";
        switch (message.kind) {
            case USER_MESSAGE:
                if (message.receiverId == ContactManager.MY_DEVICE_USER_ID) {
                    params.put("Receiver", LoginInformation.getInstance().getCurrentUser().userId);
                } else {
                    params.put("Receiver", message.receiverId);
                }
                value = "/api/Message/SendMessage";
                break;
            case TEAM_MESSAGE:
                params.put("TeamID", message.receiverId);
                params.put("At", message.getExtraInfo().records.toJSONString());
                value = "/api/Message/SendTeamMessage";
                break;
            case APP_MESSAGE:
                params.put("AppID", message.receiverId);
                value = "/api/Message/SendAppMessage";
                break;
        }

        RecentMessageStore.getInstance().updateMessage(message);

        ApiHelper.getInstance().addRequest(value, params, true, false, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {
                if (succeeded && response != null) {
                    try {
                        if (response.containsKey("refuse") && response.getBoolean("refuse")) {
                            markSendFailed(message);
                            return true;
                        }
                        message.messageId = response.getLong("ID");
                        if (response.containsKey("SID"))
                            message.sessionId = response.getLong("SID");
                        message.sendSuccess = true;

                        MessageStore.getInstance().saveMessage(message, true, new MessageStore.MessageCacheCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                notifyMessageUpdated(message);
                            }
                        });
                        // The sent sound plays for every non-text message, and for text only when
                        // the playSoundWhenSendMessage setting is on.
                        if (message.contentType != Message2.MessageType.TEXT || AppSettings.getInstance().playSoundWhenSendMessage) {
                            SoundAlert.getInstance().play(context, SoundAlert.SoundEvent.MESSAGE_SENT);
                        }
                        // A confirmed CANCELING message is applied locally at once; cancelMessage
                        // finds its target through getTargetId.
                        if (message.contentType == Message2.MessageType.CANCELING) {
                            cancelMessage(message, null);
                        }

                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A failed request, an empty body or a JSONException while reading the reply all
                // end here and mark the message failed.
                markSendFailed(message);
                return true;
            }
        });
    }

    /**
     * Marks the message named by canceledMsg.getTargetId() as CANCELED. When a list is given, the
     * first entry of the same kind with that message ID is changed in memory, which covers a fetch
     * batch whose messages are not saved yet. Then the stored copy is looked up; if found, a text
     * payload is kept and any other is emptied, its type becomes CANCELED, and it is saved before
     * the listener's onMessageCanceled is called. With no stored copy the method stops after the
     * list step.
     */
    public void cancelMessage(Message2 canceledMsg, List<Message2> messageList) {
        if (messageList != null) {
            for (Message2 message : messageList) {
                if (message.kind == canceledMsg.kind && message.messageId == canceledMsg.getTargetId()) {
                    message.contentType = Message2.MessageType.CANCELED;
                    break;
                }
            }
        }

        final Message2 message = MessageStore.getInstance().findMessage(canceledMsg.kind, canceledMsg.getTargetId());
        if (message == null) {
            return;
        }

        if (message.contentType == Message2.MessageType.TEXT) {
            message.setPayload(message.payload);
        } else {
            message.setPayload("");
        }
        message.contentType = Message2.MessageType.CANCELED;

        MessageStore.getInstance().saveMessage(message, true, new MessageStore.MessageCacheCallback() {
            @Override
            public void onComplete(boolean success) {
                if (listener != null) {
                    listener.onMessageCanceled(message);
                }
            }
        });
    }

    /**
     * Turns one message object from a fetch reply into Message2 objects: fields are read with
     * defaults (SID 0, type TEXT, Notify empty, Client 0), direction and counterpart are set per
     * chat kind, and splitMessage may replace the message with pieces. targetId is the chat ID for
     * team and app messages; a message counts as read when it is outgoing or its ID is at or below
     * lastReadId.
     */
    private List<Message2> parseMessages(JSONObject msgInfo, Message2.ChatKind messageKind, long targetId, long lastReadId) {
        List<Message2> list = new ArrayList<Message2>();
        try {
            final Message2 msg = new Message2();
            list.add(msg);

            msg.initialized = true;
            msg.messageId = msgInfo.getLong("ID");
            msg.sessionId = msgInfo.containsKey("SID") ? msgInfo.getLong("SID") : 0;
            msg.contentType = msgInfo.containsKey("Type") ? Message2.MessageType.valueOf(msgInfo.getIntValue("Type")) : Message2.MessageType.TEXT;
            msg.setPayload(msgInfo.getString("Content"));
            msg.localText = msgInfo.containsKey("Notify") ? msgInfo.getString("Notify") : "";
            msg.date = DateUtil.parseDateTime(msgInfo.getString("SendTime"));
            msg.kind = messageKind;
            msg.clientType = ClientStatus.ClientType.valueOf(msgInfo.containsKey("Client") ? msgInfo.getIntValue("Client") : 0);
            if (messageKind == Message2.ChatKind.USER_MESSAGE) {
                long senderId = msgInfo.getLong("Sender");
                long receiverId = msgInfo.getLong("Receiver");
                // A message from one's own account to itself is filed under MY_DEVICE_USER_ID:
                // sent from a mobile client it becomes outgoing to that ID, from any other client
                // incoming from it. E.g. with own ID 7, Sender 7, Receiver 7 and a non-mobile
                // Client, senderId becomes MY_DEVICE_USER_ID, outgoing is false, and receiverId is
                // MY_DEVICE_USER_ID.
                if (senderId == receiverId && senderId == LoginInformation.getInstance().userId) {
                    if (msg.clientType == ClientStatus.ClientType.MOBILE) {
                        receiverId = ContactManager.MY_DEVICE_USER_ID;
                    } else {
                        senderId = ContactManager.MY_DEVICE_USER_ID;
                    }
                }

                msg.outgoing = senderId == LoginInformation.getInstance().userId;
                msg.senderUid = senderId;
                // receiverId names the other party of the chat: the receiver for outgoing
                // messages, the sender for incoming ones.
                msg.receiverId = msg.outgoing ? receiverId : senderId;
            }

            if (messageKind == Message2.ChatKind.TEAM_MESSAGE) {
                UserRecordStore store = new UserRecordStore();
                // The team mention list comes from At, or from an empty JSON array when absent.
                store.loadJson(msgInfo.containsKey("At") ? msgInfo.getString("At") : "[]");
                msg.extraInfo = store;

                long senderId = msgInfo.getLong("Sender");
                msg.outgoing = senderId == LoginInformation.getInstance().userId;
                msg.senderUid = senderId;
                msg.receiverId = targetId;
            }

            if (messageKind == Message2.ChatKind.APP_MESSAGE) {
                // App messages carry no sender ID; IsSender non-zero makes the message outgoing
                // from the logged-in user, otherwise senderUid is 0.
                msg.outgoing = msgInfo.getIntValue("IsSender") != 0;
                msg.senderUid = msg.outgoing ? LoginInformation.getInstance().userId : 0;
                msg.receiverId = targetId;
            }

            // Example: with lastReadId 104, message 104 is read and 105 unread; outgoing messages
            // are read regardless. Every fetched message counts as sent.
            msg.read = msg.outgoing || msg.messageId <= lastReadId;
            msg.sendSuccess = true;

            // splitMessage may remove msg from the list and add its pieces, so the returned list,
            // not msg, is the result.
            splitMessage(list, msg, true, lastReadId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Sets per-type flags on a parsed message and may split it. arg allows splitting; the
     * recursive call passes false, so a piece is never split again. Text with [IMG: tokens is
     * replaced in the list by clones, one per segment from parseImageSegments, each with readTime
     * set to its position and its own type and payload; all pieces keep the original messageId.
     * Unread voice and image messages start background downloads, card messages fetch the card's
     * user info, and call messages are marked read.
     */
    private void splitMessage(List<Message2> list, final Message2 msg, boolean arg, long lastReadId) {
        boolean value = true;
        switch (msg.contentType) {
            case TEXT: {
                // Without a usable token list the text stays one message, with face keys turned
                // into marks by decodeTokens.
                boolean split = arg && msg.payload.indexOf("[IMG:") >= 0;
                if (!split) {
                    msg.canceled = true;
                    msg.setPayload(decodeTokens(msg.payload));
                } else {    // Split message
                    ArrayList<HashMap<String, String>> splitList = parseImageSegments(msg.payload);
                    if (splitList == null) {
                        msg.canceled = true;
                        msg.setPayload(decodeTokens(msg.payload));
                    } else {
                        int seq = 0;
                        String content = "";
                        String type = SPLIT_TYPE_TEXT;
                        for (HashMap<String, String> item : splitList) {
                            if (item.containsKey("text")) {
                                type = SPLIT_TYPE_TEXT;
                                content = item.get("text");
                            } else if (item.containsKey("image")) {
                                type = SPLIT_TYPE_IMAGE;
                                content = item.get("image");
                            }

                            // Removing msg matters only on the first pass; later passes find it
                            // already gone. Example: "hi" + image token + "bye" yields three
                            // messages with readTime 0, 1 and 2. Because they share one messageId,
                            // the fetch methods' messageIdMap keeps only the last piece.
                            Message2 newMsg = null;
                            try {
                                newMsg = (Message2) msg.clone();
                                list.remove(msg);
                                list.add(newMsg);

                                newMsg.readTime = seq;
                                newMsg.contentType = type.equalsIgnoreCase(SPLIT_TYPE_TEXT) ? Message2.MessageType.TEXT : Message2.MessageType.IMAGE;
                                newMsg.setPayload(content);
                                splitMessage(list, newMsg, false, lastReadId);
                                seq++;
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            }
            case SYSTEM: {
                // && binds tighter than ||, so value is false for an app message whose receiverId
                // is 1, or for a system payload with content where isCanceledOrHasExtra() is
                // false.
                if (msg.kind == Message2.ChatKind.APP_MESSAGE && msg.receiverId == 1 || msg.getSystemPayload().hasContent() && !msg.isCanceledOrHasExtra()) {
                    value = false;
                }
            }
            // SYSTEM has no break and falls into this group, setting canceled from value; the
            // other types here get true.
            case SUBSCRIPTION:
            case LINK:
            case HISTORY:
            case TIP:
            case VIDEO:
            case FILE:
            case MAP: {
                msg.canceled = value;
                break;
            }
            case VOICE: {
                // canceled follows the outgoing flag for voice messages.
                msg.canceled = msg.outgoing;

                Message2.VoiceInfo voiceInfo = msg.getVoiceInfo();
                // An unread voice message is downloaded ahead by MD5 from getVoicePath() unless
                // FileDownloader already has it; progress and completion are ignored.
                if (!msg.read) {
                    FileDownloader downloader = FileDownloader.getInstance();
                    if (!downloader.isDownloaded(voiceInfo.md5, FileDownloader.FileType.VOICE)) {
                        downloader.download(voiceInfo.md5, FileDownloader.FileType.VOICE, new FileDownloader.DownloadCallback() {
                            @Override
                            public String getUrl() {
                                return msg.getVoicePath();
                            }

                            @Override
                            public void onProgress(long totalBytes, long downloadedBytes) {

                            }

                            @Override
                            public boolean shouldRetry(int retryCount) {
                                return retryCount > 2;
                            }

                            @Override
                            public void onDone() {

                            }
                        });
                    }
                }
                break;
            }
            case IMAGE: {
                msg.canceled = true;

                // An unread image starts a download through ImageDownloader with a callback that
                // does nothing.
                if (!msg.read) {
                    Message2.ImageInfo imageInfo = msg.getImageInfo();
                    ImageDownloader.getInstance().displayImage(msg.getImagePath(), imageInfo.getThumbPath(), null, false, new ImageDownloader.BitmapCallback() {
                        @Override
                        public Bitmap fetchBitmap(String url) {
                            return null;
                        }

                        @Override
                        public void onResult(boolean succeeded, Bitmap bitmap) {

                        }
                    });
                }

                break;
            }
            case CARD: {
                msg.canceled = true;
                // Card messages request the card owner's user info with no callback.
                ContactManager.getInstance().fetchUserInfo(msg.getCardInfo().userId, null);
                break;
            }
            case CALL: {
                // Call records are marked read, so they never count as unread. Types with no case
                // here, such as CANCELING, are left unchanged.
                msg.canceled = true;
                msg.read = true;
            }
        }
    }

    /**
     * Same as sendCancelMessage, but the chat kind and receiver come from the message being
     * canceled.
     */
    private void createCancelMessage(Message2 message) {
        Message2 msg = createMessage(message.kind, message.receiverId, Message2.MessageType.CANCELING);
        JSONObject object = new JSONObject();
        object.put("ID", message.messageId);
        object.put("SID", message.sessionId);
        msg.setPayload(object.toJSONString());
        saveMessage(msg);

        sendMessage(msg);
    }

    /**
     * Writes a message to MessageStore and, only when that succeeds, flags RecentMessageStore
     * dirty inside a beginUpdate/endUpdate pair closed in finally.
     */
    public void saveMessage(Message2 message) {
        MessageStore.getInstance().saveMessage(message, false, new MessageStore.MessageCacheCallback() {
            @Override
            public void onComplete(boolean success) {
                if (!success) {
                    return;
                }

                RecentMessageStore.getInstance().beginUpdate();
                try {
                    RecentMessageStore.getInstance().dirty = true;
                } finally {
                    RecentMessageStore.getInstance().endUpdate();
                }
            }
        });
    }

    /**
     * Marks every local message of the chat read (lastId Long.MAX_VALUE) before telling the
     * server, so the local state changes even if the request fails. The user request names the
     * other party as Sender, the team request adds the highest local team message ID as MaxID, and
     * the app request sends the app ID. The reply is only logged.
     */
    public void clearUnread(final Message2.ChatKind kind, final long contactId) {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        long lastId = Long.MAX_VALUE;
        markMessagesRead(kind, contactId, lastId);

        String value = "";
        switch (kind) {
            case USER_MESSAGE:
                if (contactId == ContactManager.MY_DEVICE_USER_ID) {
                    params.put("Sender", LoginInformation.getInstance().getCurrentUser().userId);
                } else {
                    params.put("Sender", contactId);
                }
                value = "/api/Message/ClearUnreadMessages";
                break;
            case TEAM_MESSAGE:
                params.put("TeamID", contactId);
                params.put("MaxID", MessageStore.getInstance().getMaxMessageId(Message2.ChatKind.TEAM_MESSAGE, contactId));
                value = "/api/Message/ClearTeamMessages";
                break;
            case APP_MESSAGE:
                params.put("AppID", contactId);
                value = "/api/Message/ClearUnreadAppMessages";
                break;
        }

        ApiHelper.getInstance().addRequest(value, params, true, false, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {
                if (succeeded && response != null) {
                    response.toString();
                    DebugLog.d();
                }

                return true;
            }
        });
    }

    /**
     * Pulls unread user messages and user and team status rows. userStart and teamStart are
     * fallbacks only: when a reply's status rows are empty or absent and the start is above zero,
     * the cursor is set to it, so cursor 40 with userStart 55 and an empty Status becomes 55. A
     * reply is handled in order: unread-minimum IDs, messages sorted by ID, status rows, version;
     * the parsed batch is saved in finally even if a later step throws.
     */
    public void fetchUnreadMessages(final long userStart, final long teamStart) {
        {
            HashMap<String, Object> params = new HashMap<String, Object>(3);
            params.put("MaxID", MessageStore.getInstance().getMaxMessageId(Message2.ChatKind.USER_MESSAGE));
            // The request uses the fields userStatusMaxId and teamStatusMaxId directly, not
            // getUserStatusMaxId, so the one-shot reset flag has no effect here.
            params.put("StatusMaxID", userStatusMaxId);
            params.put("TeamStatusMaxID", teamStatusMaxId);
            DebugLog.event(this.context, "try GetUnreadMessages", params.toString());
            ApiHelper.getInstance().addRequestWithOptions("/api/Message/GetUnreadMessages", params, true, false, true, new ApiHelper.ResultCallback() {
                @Override
                public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {

                    DebugLog.event(context, "GetUnreadMessages", "statusCode:" + statusCode);
                    // A reply with messages is told once they are saved (below).
                    if (listener != null && !(succeeded && response != null && response.containsKey("Messages"))) {
                        listener.onUnreadFetched(succeeded);
                    }
                    // The counter is raised while the reply is handled and lowered in the outer
                    // finally, with the listener told after each change.
                    pendingRequestCount.incrementAndGet();
                    notifyListenerStateChanged();
                    try {
                        if (succeeded && response != null) {
                            response.toString();
                            DebugLog.d();
                            RecentMessageStore.getInstance().beginUpdate();
                            List<Message2> newMessages = null;
                            LongSparseArray<Message2> messageIdMap = null;
                            LongSparseArray<Long> aheadMap = null;  // Sender ID to the first unread message ID.
                            try {
                                pendingAlert = response.containsKey("PA") && response.getIntValue("PA") == 1;
                                // UnReadMinIDs maps each sender ID to its first unread message ID.
                                // Each sender's earlier messages are marked read locally and the
                                // map is kept for parsing; {"12": 300} marks sender 12 read
                                // through 299. A null or empty object marks user messages read
                                // with contact -1 and Long.MAX_VALUE.
                                if (response.containsKey("UnReadMinIDs")) {
                                    com.alibaba.fastjson.JSONObject unreadMIDS = response.getJSONObject("UnReadMinIDs");

                                    if (unreadMIDS == null) {
                                        markMessagesRead(Message2.ChatKind.USER_MESSAGE, -1, Long.MAX_VALUE);
                                    } else {
                                        Set<String> aheadIds = unreadMIDS.keySet();
                                        if (aheadIds.iterator().hasNext()) {
                                            aheadMap = new LongSparseArray<Long>();
                                            for (Iterator<String> it = aheadIds.iterator(); it.hasNext(); ) {
                                                String key = it.next();
                                                long userId = new Long(key).longValue();
                                                long messageId = unreadMIDS.getLong(key);
                                                aheadMap.put(userId, messageId);

                                                markMessagesRead(Message2.ChatKind.USER_MESSAGE, userId, messageId - 1);
                                            }
                                        } else {
                                            markMessagesRead(Message2.ChatKind.USER_MESSAGE, -1, Long.MAX_VALUE);
                                        }
                                    }
                                }
                                if (response.containsKey("Messages")) {
                                    JSONArray messages = response.getJSONArray("Messages");
                                    messageIdMap = new LongSparseArray<Message2>(messages.size());
                                    newMessages = new ArrayList<Message2>(messages.size());

                                    List<JSONObject> msgList = new ArrayList<JSONObject>();
                                    for (int i = 0; i < messages.size(); i++) {
                                        msgList.add(messages.getJSONObject(i));
                                    }

                                    // Sorted by ascending ID, so messages are parsed oldest first
                                    // and saveAndNotify sees each chat's newest message last.
                                    Collections.sort(msgList, new MessageTimeComparator());

                                    for (JSONObject msgInfo : msgList) {
                                        long senderId = msgInfo.getLong("Sender");
                                        // Without an entry for the sender, aheadMsgId is
                                        // Long.MAX_VALUE, so parseMessages gets Long.MAX_VALUE - 1
                                        // and treats the message as read.
                                        long aheadMsgId = (aheadMap == null || aheadMap.indexOfKey(senderId) < 0) ? Long.MAX_VALUE : aheadMap.get(senderId);

                                        // A sender unknown to OnlineUserManager triggers a
                                        // user-info fetch whose result is not used here.
                                        if (OnlineUserManager.getInstance().loadUser(senderId, false, true) == null) {
                                            ContactManager.getInstance().fetchUserInfo(senderId, new ContactManager.UserInfoCallback() {
                                                @Override
                                                public void onResult(boolean succeeded, Contact user) {
                                                }
                                            });
                                        }

                                        List<Message2> msgList2 = parseMessages(msgInfo, Message2.ChatKind.USER_MESSAGE, senderId, aheadMsgId - 1);
                                        if (msgList2 == null) {
                                            continue;
                                        }
                                        // messageIdMap lets status rows in this same reply merge
                                        // into batch messages before they are saved.
                                        for (Message2 item : msgList2) {
                                            messageIdMap.put(item.messageId, item);
                                            newMessages.add(item);
                                        }

                                        // Cancels run after all pieces of this message are in
                                        // newMessages, so they can reach targets parsed earlier in
                                        // the same batch.
                                        for (Message2 item : msgList2) {
                                            if (item.contentType == Message2.MessageType.CANCELING) {
                                                cancelMessage(item, newMessages);
                                            }
                                        }
                                    }
                                } // End messages

                                // Each status row is merged into the batch message it names when
                                // that message came in this reply; otherwise it is written to the
                                // stored message and STATUS_SAVED flags the recent list once the
                                // write completes. userStatusMaxId rises to the largest row ID
                                // seen.
                                if (response.containsKey("Status")) {
                                    JSONArray array = response.getJSONArray("Status");
                                    if (array.size() == 0 && userStart > 0) {
                                        userStatusMaxId = userStart;
                                    } else {
                                        for (int i = 0; i < array.size(); i++) {
                                            JSONObject item = array.getJSONObject(i);
                                            long messageStatusId = item.getLong("ID");
                                            long messageId = item.getLong("MID");
                                            String sourceStatus = item.getString("Status");

                                            if (messageIdMap != null && messageIdMap.indexOfKey(messageId) >= 0) {
                                                Message2 message = messageIdMap.get(messageId);
                                                message.mergeExtraJson(sourceStatus);
                                            } else {
                                                MessageStore.getInstance().updateStatus(messageId, sourceStatus, STATUS_SAVED);
                                            }

                                            if (messageStatusId > userStatusMaxId) {
                                                userStatusMaxId = messageStatusId;
                                            }

                                            RecentMessageStore.getInstance().dirty = true;
                                        }
                                    }
                                } else if (userStart > 0) {
                                    userStatusMaxId = userStart;
                                }

                                // The user version is taken after messages and statuses are
                                // handled; syncMessages compares it on the next sync.
                                userMessageVersion = response.getLong("UnreadUsersVer");

                                // Team status rows follow the same rules as user rows and move
                                // teamStatusMaxId, with teamStart as the fallback.
                                if (response.containsKey("TeamStatus")) {
                                    JSONArray array = response.getJSONArray("TeamStatus");
                                    if (array.size() == 0 && teamStart > 0) {
                                        teamStatusMaxId = teamStart;
                                    } else {
                                        for (int i = 0; i < array.size(); i++) {
                                            JSONObject item = array.getJSONObject(i);
                                            long statusId = item.getLong("ID");
                                            long messageId = item.getLong("MID");
                                            long teamId = item.getLong("TeamID");
                                            String status = item.getString("Status");

                                            if (messageIdMap != null && messageIdMap.indexOfKey(messageId) >= 0) {
                                                Message2 message = messageIdMap.get(messageId);
                                                message.mergeExtraJson(status);
                                            } else {
                                                MessageStore.getInstance().updateStatus(messageId, status, STATUS_SAVED);
                                            }

                                            if (statusId > teamStatusMaxId) {
                                                teamStatusMaxId = statusId;
                                            }

                                            RecentMessageStore.getInstance().dirty = true;
                                        }
                                    }
                                } else if (teamStart > 0) {
                                    teamStatusMaxId = teamStart;
                                }
                            } finally {
                                // endUpdate runs first, then the batch is saved; this finally runs
                                // even if parsing stopped early, saving whatever messages were
                                // parsed.
                                RecentMessageStore.getInstance().endUpdate();

                                if (newMessages != null) {
                                    // savedMessages is a final alias so the anonymous callback can
                                    // reach the batch.
                                    final List<Message2> savedMessages = newMessages;
                                    MessageStore.getInstance().saveMessages(newMessages, new MessageStore.MessageCacheCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // A reply with messages reports onUnreadFetched(true)
                                            // here once the batch is stored, whatever the save
                                            // result.
                                            if (listener != null) {
                                                listener.onUnreadFetched(true);
                                            }
                                            for (Message2 message : savedMessages) {
                                                // A saved CALL message matching the current call's
                                                // ID copies its status into the call. The action is
                                                // read from the callJson type field, and a null
                                                // callJson counts as Hangup; Hangup or Busy hangs up
                                                // the signalling channel, with errors only printed,
                                                // and aborts the call.
                                                if (message.contentType == Message2.MessageType.CALL) {
                                                    CallManager callManager = CallManager.getInstance();
                                                    long messageId = message.messageId;
                                                    String status = message.extraJson;
                                                    if (callManager.currentCall != null && status != null && messageId == callManager.currentCall.messageId) {
                                                        callManager.currentCall.setExtraJson(status);
                                                        Message2.CallInfo callInfo = callManager.currentCall.getCallInfo();
                                                        callInfo.setCallJson(status);
                                                        CallManager.CallAction state = callInfo.callJson == null ? CallManager.CallAction.Hangup
                                                                : CallManager.CallAction.valueOfString(JsonUtils.getJsonString(callInfo.callJson, "type"));
                                                        switch (state) {
                                                            case Hangup:
                                                            case Busy:
                                                                if (callManager.signallingChannel != null) {
                                                                    try {
                                                                        callManager.signallingChannel.hangup();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                                callManager.abortCall();
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                }
                                            }
                                            // After the batch is saved, a SyncStatusTask runs on
                                            // the store executor with the call manager's
                                            // maxCallMeId and a CallManagerTask.
                                            CallManager callManager = CallManager.getInstance();
                                            MessageStore store = MessageStore.getInstance();
                                            long callMessageId = callManager.maxCallMeId;
                                            CallManagerTask task = new CallManagerTask(callManager);
                                            MessageDatabase db = store.getDatabase();
                                            store.executor.execute(new SyncStatusTask(store, callMessageId, db, task));

                                            // saveAndNotify is skipped for an empty Messages
                                            // array.
                                            if (savedMessages.size() > 0) {
                                                saveAndNotify(savedMessages);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } finally {
                        pendingRequestCount.decrementAndGet();
                        notifyListenerStateChanged();
                    }

                    return true;
                }
            });
        }
    }


    /**
     * Pulls app messages and app status rows the way fetchUnreadMessages pulls user ones, keyed by
     * AppID, with appStart as the cursor fallback when a reply has no status rows. Unlike the user
     * fetch, onAppMessagesFetched is called as soon as the reply arrives, and no call handling
     * follows the save. The version comes from UnreadAppsVer.
     */
    public void fetchAppMessages(final long appStart) {
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("MaxID", MessageStore.getInstance().getMaxMessageId(Message2.ChatKind.APP_MESSAGE));
        params.put("StatusMaxID", appStatusMaxId);
        DebugLog.event(this.context, "try GetAppMessages", params.toString());
        ApiHelper.getInstance().addRequestWithOptions("/api/Message/GetAppMessages", params, true, false, true, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {

                DebugLog.event(context, "GetAppMessages", "statusCode:" + statusCode);
                if (listener != null) {
                    listener.onAppMessagesFetched(succeeded);
                }

                pendingRequestCount.incrementAndGet();
                notifyListenerStateChanged();
                try {
                    if (succeeded && response != null) {
                        response.toString();
                        DebugLog.d();
                        RecentMessageStore.getInstance().beginUpdate();
                        List<Message2> newMessages = null;
                        try {
                            LongSparseArray<Message2> messageIdMap = null;
                            LongSparseArray<Long> aheadMap = null;  // App ID to the first unread message ID.

                            pendingAlert = response.containsKey("PA") && response.getIntValue("PA") == 1;
                            // As in the user fetch, each key's earlier messages are marked read
                            // and the map is kept for parsing; here the keys are app IDs.
                            if (response.containsKey("UnReadMinIDs")) {
                                JSONObject unreadMIDS = response.getJSONObject("UnReadMinIDs");

                                if (unreadMIDS == null) {
                                    markMessagesRead(Message2.ChatKind.APP_MESSAGE, -1, Long.MAX_VALUE);
                                } else {
                                    Set<String> aheadIds = unreadMIDS.keySet();
                                    if (aheadIds.iterator().hasNext()) {
                                        aheadMap = new LongSparseArray<Long>();
                                        for (Iterator<String> it = aheadIds.iterator(); it.hasNext(); ) {
                                            String key = it.next();
                                            long userId = new Long(key).longValue();
                                            long messageId = unreadMIDS.getLong(key);
                                            aheadMap.put(userId, messageId);

                                            markMessagesRead(Message2.ChatKind.APP_MESSAGE, userId, messageId - 1);
                                        }
                                    } else {
                                        markMessagesRead(Message2.ChatKind.APP_MESSAGE, -1, Long.MAX_VALUE);
                                    }
                                }
                            }
                            if (response.containsKey("Messages")) {
                                JSONArray messages = response.getJSONArray("Messages");
                                messageIdMap = new LongSparseArray<Message2>(messages.size());
                                newMessages = new ArrayList<Message2>(messages.size());

                                List<JSONObject> msgList = new ArrayList<JSONObject>();
                                for (int i = 0; i < messages.size(); i++) {
                                    msgList.add(messages.getJSONObject(i));
                                }

                                Collections.sort(msgList, new MessageTimeComparator());

                            for (JSONObject msgInfo : msgList) {
                                long appId = msgInfo.getLong("AppID");
                                // Apps without an unread minimum get Long.MAX_VALUE, so their
                                // messages parse as read.
                                long aheadMsgId = (aheadMap == null || aheadMap.indexOfKey(appId) < 0) ? Long.MAX_VALUE : aheadMap.get(appId);

                                // A message from an app not known locally refetches the app list,
                                // subscriptions and badges, once for each such message in the
                                // reply.
                                if (AppManager.getInstance().getApp(appId) == null) {
                                    AppManager.getInstance().fetchApps(true);
                                    AppManager.getInstance().fetchSubscriptions(true);
                                    AppManager.getInstance().fetchAppBadges();
                                }

                                List<Message2> msgList2 = parseMessages(msgInfo, Message2.ChatKind.APP_MESSAGE, appId, aheadMsgId - 1);
                                if (msgList2 == null) {
                                    continue;
                                }
                                for (Message2 item : msgList2) {
                                    messageIdMap.put(item.messageId, item);
                                    newMessages.add(item);
                                }

                                    for (Message2 item : msgList2) {
                                        if (item.contentType == Message2.MessageType.CANCELING) {
                                            cancelMessage(item, newMessages);
                                        }
                                    }
                                } // Traverse Messages
                            } // End messages

                            // App status rows follow the same rules as user rows and move
                            // appStatusMaxId.
                            if (response.containsKey("Status")) {
                                JSONArray array = response.getJSONArray("Status");
                                if (array.size() == 0 && appStart > 0) {
                                    appStatusMaxId = appStart;
                                } else {
                                    for (int i = 0; i < array.size(); i++) {
                                        JSONObject item = array.getJSONObject(i);
                                        long messageStatusId = item.getLong("ID");
                                        long messageId = item.getLong("MID");
                                        String sourceStatus = item.getString("Status");

                                        if (messageIdMap != null && messageIdMap.indexOfKey(messageId) >= 0) {
                                            Message2 message = messageIdMap.get(messageId);
                                            message.mergeExtraJson(sourceStatus);
                                        } else {
                                            MessageStore.getInstance().updateStatus(messageId, sourceStatus, STATUS_SAVED);
                                        }

                                        if (messageStatusId > appStatusMaxId) {
                                            appStatusMaxId = messageStatusId;
                                        }

                                        RecentMessageStore.getInstance().dirty = true;
                                    }
                                }
                            } else if (appStart > 0) {
                                appStatusMaxId = appStart;
                            }

                            appMessageVersion = response.getLong("UnreadAppsVer");
                        } finally {
                            RecentMessageStore.getInstance().endUpdate();
                            // Saved in finally as in the user fetch; saveAndNotify runs only for a
                            // non-empty batch.
                            if (newMessages != null) {
                                final List<Message2> savedMessages = newMessages;
                                MessageStore.getInstance().saveMessages(newMessages, new MessageStore.MessageCacheCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (savedMessages.size() > 0) {
                                            saveAndNotify(savedMessages);
                                        }
                                    }
                                });
                            }
                        }
                    }
                } finally {
                    pendingRequestCount.decrementAndGet();
                    notifyListenerStateChanged();
                }

                return true;
            }
        });
    }

    /**
     * Pulls new messages of one team, asking for those above the highest local team message ID. A
     * disabled team is skipped; an unknown team still sends the request after asking for the
     * joined-team list. This fetch does not change pendingRequestCount.
     */
    public void fetchTeamMessages(final long teamId) {
        final Team team = TeamManager.getInstance().getTeam(teamId, false);
        if (team == null) {
            ContactManager.getInstance().fetchJoinTeams(false);
        } else if (team.getType() == Team.TeamType.DISABLE) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("TeamID", teamId);
        params.put("MaxID", MessageStore.getInstance().getMaxMessageId(Message2.ChatKind.TEAM_MESSAGE, teamId));

        DebugLog.event(this.context, "try GetTeamMessages", params.toString());
        ApiHelper.getInstance().addRequestWithOptions("/api/Message/GetTeamMessages", params, true, false, false, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {

                // If the team was unknown at call time, this reply is discarded and the fetch
                // starts again only if the list has arrived by then, so it runs with the team loaded.
                if (team == null) {
                    ContactManager.getInstance().fetchJoinTeams(false);
                    if (TeamManager.getInstance().getTeam(teamId, false) != null) {
                        fetchTeamMessages(teamId);
                    }
                    return true;
                }

                DebugLog.event(context, "GetTeamMessages", "statusCode:" + statusCode);
                if (listener != null) {
                    listener.onTeamMessagesFetched(succeeded, teamId);
                }

                // The listener has already been told the outcome; only a success with a body goes
                // on.
                if (succeeded && response != null) {
                    response.toString();
                    DebugLog.d();
                    List<Message2> newMessages = null;
                    RecentMessageStore.getInstance().beginUpdate();
                    try {
                        pendingAlert = response.containsKey("PA") && response.getIntValue("PA") == 1;
                        // ReadMaxID marks local team messages read through that ID and is the read
                        // boundary for parsing: with 500, message 500 is read and 501 unread.
                        long readMaxId = response.getLong("ReadMaxID");
                        markMessagesRead(Message2.ChatKind.TEAM_MESSAGE, teamId, readMaxId);

                        if (response.containsKey("Messages")) {
                            JSONArray messages = response.getJSONArray("Messages");
                            newMessages = new ArrayList<Message2>(messages.size());

                            List<JSONObject> msgList = new ArrayList<JSONObject>();
                            for (int i = 0; i < messages.size(); i++) {
                                msgList.add(messages.getJSONObject(i));
                            }

                            // Sorted by ascending ID so the batch is oldest first for
                            // saveAndNotify.
                            Collections.sort(msgList, new MessageTimeComparator());

                            boolean needRefresh = false;
                            for (JSONObject msgInfo : msgList) {
                                List<Message2> msgList2 = parseMessages(msgInfo, Message2.ChatKind.TEAM_MESSAGE, teamId, readMaxId);
                                if (msgList2 == null) {
                                    continue;
                                }

                                for (Message2 item : msgList2) {
                                    newMessages.add(item);

                                    // Refresh team info for removed user.
                                    if (!needRefresh && !team.getMemberList().contains(new Long(item.senderUid))) {
                                        needRefresh = true;
                                    }
                                }

                                for (Message2 item : msgList2) {
                                    if (item.contentType == Message2.MessageType.CANCELING) {
                                        cancelMessage(item, newMessages);
                                    }
                                }
                            }

                            if (needRefresh) {
                                LoginInformation.getInstance().refreshUserData(false);
                            }
                        }
                    } finally {
                        RecentMessageStore.getInstance().endUpdate();
                        if (newMessages != null) {
                            final List<Message2> savedMessages = newMessages;
                            MessageStore.getInstance().saveMessages(newMessages, new MessageStore.MessageCacheCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (savedMessages.size() > 0) {
                                        saveAndNotify(savedMessages);
                                    }
                                }
                            });
                        }
                    }
                }

                return true;
            }
        });
    }

    /**
     * Runs the team-compare step of syncMessages on its own: raises the counter here, and
     * TeamCompareHandler lowers it and starts the unread fetch afterwards when fetchUnread is
     * true.
     */
    private void fetchCompareMessages(boolean fetchUnread, long userStart, long teamStart) {
        pendingRequestCount.incrementAndGet();
        notifyListenerStateChanged();
        ApiHelper.getInstance().addRequestWithOptions("/api/Team/GetCompareMessages", null, true, false, true, new TeamCompareHandler(this, fetchUnread, userStart, teamStart));
    }

    /**
     * Decides which fetches a sync needs from the server's counters. Teams are fetched when the
     * team version differs; users when the local highest user message ID is below userLastId,
     * either status cursor is behind, or the user version differs; apps when their highest ID or
     * cursor is behind or the local version is lower. E.g. a local highest user ID of 90 with
     * userLastId 100 starts a user fetch.
     */
    public void syncMessages(long userLastId, long userLastStatusId, long userMessageVersion, long teamMessageVersion, long teamLastStatusId, long appLastId, long appLastStatusId, long appMessageVersion) {
        boolean needFetchTeam = this.teamMessageVersion != teamMessageVersion;

        boolean needFetchUser = MessageStore.getInstance().getMaxMessageId(Message2.ChatKind.USER_MESSAGE) < userLastId || this.userStatusMaxId < userLastStatusId ||
                this.teamStatusMaxId < teamLastStatusId || this.userMessageVersion != userMessageVersion;
        boolean needFetchApp = MessageStore.getInstance().getMaxMessageId(Message2.ChatKind.APP_MESSAGE) < appLastId || this.appStatusMaxId < appLastStatusId ||
                this.appMessageVersion < appMessageVersion;

        // The counter restarts at zero for each sync, without a listener call.
        pendingRequestCount.set(0);

        // Try to fetch messages from all teams.
        if (needFetchTeam) {
            pendingRequestCount.incrementAndGet();
            notifyListenerStateChanged();
            // When teams must be compared, the user fetch is not started here but handed to
            // TeamCompareHandler, which starts it after the compare reply; the app fetch runs
            // independently.
            ApiHelper.getInstance().addRequestWithOptions("/api/Team/GetCompareMessages", null, true, false, true, new TeamCompareHandler(this, needFetchUser, userLastStatusId, teamLastStatusId));
        } else if (needFetchUser) {
            fetchUnreadMessages(userLastStatusId, teamLastStatusId);
        }

        if (needFetchApp) {
            fetchAppMessages(appLastStatusId);
        }
    }

    /**
     * True while any sync work counted in pendingRequestCount is outstanding.
     */
    private boolean hasPendingRequests() {
        return pendingRequestCount.get() > 0;
    }

    /**
     * Called after each increment or decrement of pendingRequestCount, not only when it reaches
     * zero.
     */
    void notifyListenerStateChanged() {
        if (listener != null) {
            listener.onSyncFinished();
        }
    }

    /**
     * Replaces each face key with its display mark, in the order FaceManager lists the faces;
     * encodeTokens does the reverse.
     */
    private static String decodeTokens(String content) {
        for (FaceManager.FaceInfo faceInfo : FaceManager.getInstance().getFaces()) {
            content = content.replace(faceInfo.key, faceInfo.mark);
        }

        return content;
    }

    private static String encodeTokens(String content) {
        for (FaceManager.FaceInfo faceInfo : FaceManager.getInstance().getFaces()) {
            content = content.replace(faceInfo.mark, faceInfo.key);
        }

        return content;
    }

    /**
     * Splits text into ordered text and image segments, each a one-entry map keyed text or image.
     * An image token runs from [IMG: to the next ], brackets included, and counts only when the ]
     * sits at least 32 characters after the [; shorter tokens stay inside the surrounding text.
     * Text pieces lose leading and trailing CR and LF and are dropped if empty. Returns null when
     * no token qualifies, so the caller keeps the whole message. E.g. "a\n" + token + "\nb" gives
     * text a, the token, text b.
     */
    private static ArrayList<HashMap<String, String>> parseImageSegments(String messageText) {
        String searchStr = "[IMG:";
        int offset = 0;
        int start = 0;
        int textStart = 0;
        ArrayList<HashMap<String, String>> result = null;

        start = messageText.indexOf(searchStr);
        while (start >= 0) {
            offset = messageText.indexOf("]", start + searchStr.length());
            // No closing ] after the token start ends the scan; the rest becomes trailing text.
            if (offset <= start) {
                break;
            }

            // A short token is skipped: start moves past its ] but textStart stays, so the token
            // becomes part of the next text segment.
            if (offset - start < 32) {
                start = messageText.indexOf(searchStr, offset + 1);
                continue;
            }

            String seg = "";
            if ((start - textStart) > 0) {
                seg = messageText.substring(textStart, start);

                // HACK: 去除前后换行。
                while (seg.startsWith("\r") || seg.startsWith("\n")) {
                    seg = seg.substring(1);
                }
                while (seg.endsWith("\r") || seg.endsWith("\n")) {
                    seg = seg.substring(0, seg.length() - 1);
                }

                if (seg.length() > 0) {
                    if (result == null) {
                        result = new ArrayList<HashMap<String, String>>();
                    }

                    HashMap<String, String> entry = new HashMap<String, String>();
                    entry.put(SPLIT_TYPE_TEXT, seg);
                    result.add(entry);
                }
            }
            if (offset > start) {
                seg = messageText.substring(start, offset + 1);
                if (result == null) {
                    result = new ArrayList<HashMap<String, String>>();
                }

                HashMap<String, String> entry = new HashMap<String, String>();
                entry.put(SPLIT_TYPE_IMAGE, seg);
                result.add(entry);
            }

            textStart = offset + 1;
            start = messageText.indexOf(searchStr, textStart);
        }

        // Trailing text is added only when at least one segment was found.
        if (result != null) {
            if ((messageText.length() - textStart) > 0) {
                String seg = messageText.substring(textStart);

                // HACK: 去除前后换行。
                while (seg.startsWith("\r") || seg.startsWith("\n")) {
                    seg = seg.substring(1);
                }
                while (seg.endsWith("\r") || seg.endsWith("\n")) {
                    seg = seg.substring(0, seg.length() - 1);
                }

                if (seg.length() > 0) {
                    HashMap<String, String> entry = new HashMap<String, String>();
                    entry.put(SPLIT_TYPE_TEXT, seg);
                    result.add(entry);
                }
            }
        }

        return result;
    }

    /**
     * Gives each conversation of a saved batch (oldest first) its newest message in the recent
     * list, then alerts the listener when one of those is unread.
     */
    private void saveAndNotify(List<Message2> batch) {
        // The map keys on kind and receiver; a later put replaces the value but keeps the first
        // insertion order, so each chat ends with its last message, the highest ID in the sorted
        // batch. E.g. chat A with IDs 10 and 12 and chat B with ID 11 update 12 and 11.
        LinkedHashMap<String, Message2> newest = new LinkedHashMap<String, Message2>();
        for (Message2 msg : batch) {
            newest.put(msg.kind + "_" + msg.receiverId, msg);
        }
        boolean unread = false;
        RecentMessageStore.getInstance().beginUpdate();
        try {
            for (Message2 msg : newest.values()) {
                RecentMessageStore.getInstance().updateMessage(msg);
                unread |= !msg.read;
            }
        } finally {
            RecentMessageStore.getInstance().endUpdate();
        }
        if (unread) {
            // notifyListenerSynced calls the listener's onSyncStarted.
            notifyListenerSynced();
        }
    }

    /**
     * Tells the listener, refreshes the message in the recent list, then drops it from
     * recentMessages after 3 seconds. new Handler() binds to the calling thread's Looper, so this
     * must run on a thread that has one.
     */
    void notifyMessageUpdated(final Message2 message) {
        if (listener != null) {
            listener.onMessageUpdated(message);
        }

        RecentMessageStore.getInstance().beginUpdate();
        try {
            RecentMessageStore.getInstance().updateMessage(message);
        } finally {
            RecentMessageStore.getInstance().endUpdate();
        }

        // HACK: Remove from queue with delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recentMessages.remove(message);
            }
        }, 3000);
    }

    private void notifyListenerSynced() {
        if (listener != null) {
            listener.onSyncStarted();
        }
    }

    /**
     * Builds a name unique to the server pair and user: the MD5 of the login server URL and API
     * server URL joined by _, then the user ID and the key, e.g. <md5>_42_status.bin.
     */
    private String buildStatusKey(String key) {
        return HashUtils.md5(AppConfig.getLoginServerUrl(context)  + "_" + ApiHelper.getInstance().serverUrl) + "_" + LoginInformation.getInstance().userId + "_" + key;
    }

    /**
     * Suffix for preference keys, e.g. _42 for user 42.
     */
    private static String userSuffix() {
        return "_" + LoginInformation.getInstance().userId;
    }

    private MessageListener getListener() {
        return listener;
    }

    private void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public interface MessageListener {
        void onSyncStarted();
        void onMessageUpdated(Message2 message);
        void onUnreadFetched(boolean succeeded);
        void onAppMessagesFetched(boolean succeeded);
        void onTeamMessagesFetched(boolean succeeded, long teamId);
        void onSyncFinished();
        void onMessageCanceled(Message2 message);
    }

    /**
     * Single listener; every callback site checks it for null first.
     */
    public MessageListener listener;

    /**
     * Writes the cursors and versions to preferences and the pending status map to a private file
     * with Java serialization, which needs Message2 to be serializable. Any failure writing the
     * file returns false before commit, so the preference changes are not saved either.
     */
    @Override
    public boolean save(SharedPreferences preferences, Context context) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(STATE_USER_MAX_STATUS_ID + userSuffix(), userStatusMaxId);
        editor.putLong(STATE_TEAM_MAX_STATUS_ID + userSuffix(), teamStatusMaxId);
        editor.putLong(STATE_APP_MAX_STATUS_ID + userSuffix(), appStatusMaxId);
        editor.putLong(STATE_USER_MESSAGE_VERSION + userSuffix(), userMessageVersion);
        editor.putLong(STATE_TEAM_MESSAGE_VERSION + userSuffix(), teamMessageVersion);
        editor.putLong(STATE_APP_MESSAGE_VERSION + userSuffix(), appMessageVersion);

        FileOutputStream fis = null;
        try {
            fis = context.openFileOutput(buildStatusKey(STATE_STATUS_FILENAME), Context.MODE_PRIVATE);
            ObjectOutputStream oin = new ObjectOutputStream(fis);
            oin.writeObject(pendingStatusUpdates);
            fis.flush();
            fis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(fis);
        }

        editor.commit();
        return true;
    }

    /**
     * Reads the pending status map back, falling back to an empty map on any error such as a
     * missing file, then the cursors and versions, each -1 when not stored. It returns true in
     * every case.
     */
    @Override
    public boolean load(SharedPreferences preferences, Context context) {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(buildStatusKey(STATE_STATUS_FILENAME));
            ObjectInputStream oin = new ObjectInputStream(fis);
            Object obj = oin.readObject();
            pendingStatusUpdates = (Map<String, Message2>) obj;

            fis.close();
        } catch (Exception ex) {
            pendingStatusUpdates = new HashMap<String, Message2>();
            ex.printStackTrace();
        } finally {
            IoUtils.closeQuietly(fis);
        }

        userStatusMaxId = preferences.getLong(STATE_USER_MAX_STATUS_ID + userSuffix(), -1);
        teamStatusMaxId = preferences.getLong(STATE_TEAM_MAX_STATUS_ID + userSuffix(), -1);
        appStatusMaxId = preferences.getLong(STATE_APP_MAX_STATUS_ID + userSuffix(), -1);
        userMessageVersion = preferences.getLong(STATE_USER_MESSAGE_VERSION + userSuffix(), -1);
        teamMessageVersion = preferences.getLong(STATE_TEAM_MESSAGE_VERSION + userSuffix(), -1);
        appMessageVersion = preferences.getLong(STATE_APP_MESSAGE_VERSION + userSuffix(), -1);

        return true;
    }

    /**
     * Resets every cursor and version to -1, clears sendingMessages and returns true; the
     * preferences are not read.
     */
    @Override
    public boolean isReady(SharedPreferences preferences, Context context) {
        userStatusMaxId = -1;
        teamStatusMaxId = -1;
        appStatusMaxId = -1;
        userMessageVersion = -1;
        teamMessageVersion = -1;
        appMessageVersion = -1;
        sendingMessages.clear();

        return true;
    }


    /**
     * Event names sent as the Event field by sendAppEvent.
     */
    private static final String MESSAGE_EVENT_MENU_CLICK = "MenuClick";
    private static final String MESSAGE_EVENT_BUTTON_CLICK = "ButtonClick";
    private static final String MESSAGE_EVENT_OPEN_APP = "OpenApp";

    public enum AppEventType {
        BUTTON_CLICK,
        MENU_CLICK,
        OPEN_APP
    }

    /**
     * 将消息发送给远端服务器。如果消息是动作消息，则将目标消息放入缓存，直到远端返回结果时，从缓存中释放消息。
     * @param message 动作匹配消息实例
     * @param matchedKey 动作匹配信息
     * @param type 动作类型
     */
    public void sendAppEvent(final Message2 message, long appIdIntent, String matchedKey, AppEventType type, final ApiHelper.ResultCallback callback) {
        // The message, if any, stays in sendingMessages until 8 seconds after the reply. MsgID is
        // -1 without a message, and the event then goes to the app appIdIntent; with a message,
        // its chat kind picks the endpoint and target field. The caller's callback gets success
        // only for a successful reply with a body, and the listener hears of the message when it
        // leaves sendingMessages.
        if (message != null) {
            if (!sendingMessages.containsKey(message.clientId)) {
                sendingMessages.put(message.clientId, message);
            }
        }

        HashMap<String, Object> params = new HashMap<String, Object>(4);
        params.put("MsgID", message == null ? -1 : message.messageId);
        params.put("Key", matchedKey);
        switch (type) {
            case BUTTON_CLICK:
                params.put("Event", MESSAGE_EVENT_BUTTON_CLICK);
                break;
            case MENU_CLICK:
                params.put("Event", MESSAGE_EVENT_MENU_CLICK);
                break;
            case OPEN_APP:
                params.put("Event", MESSAGE_EVENT_OPEN_APP);
                break;
        }
        String api = "";

        if (message != null) {
            switch (message.kind) {
                case USER_MESSAGE: {
                    params.put("UserID", message.receiverId);
                    api = "/api/Message/SenUserEvent";
                    break;
                }
                case TEAM_MESSAGE: {
                    params.put("TeamID", message.receiverId);
                    api = "/api/Message/SendTeamEvent";
                    break;
                }
                case APP_MESSAGE: {
                    params.put("AppID", message.receiverId);
                    api = "/api/Message/SendAppEvent";
                    break;
                }
            }
        } else {
            params.put("AppID", appIdIntent);
            api = "/api/Message/SendAppEvent";
        }

        ApiHelper.getInstance().addRequest(api, params, true, false, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {
                if (succeeded && response != null) {
                    response.toString();
                    DebugLog.d();
                    if (callback != null) {
                        callback.onResult(true, statusCode, response);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, statusCode, response);
                    }
                }

                if (message != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendingMessages.remove(message.clientId);
                            if (listener != null) {
                                listener.onMessageUpdated(message);
                            }
                        }
                    }, 8000);
                }
                return true;
            }
        });
    }

    /**
     * Sets S and C to 1 in the message's status JSON, keeping its other keys, and sends it with
     * sendStatusUpdate; an unreadable or empty status starts from an empty object. E.g. {"X":2}
     * gains S:1 and C:1.
     */
    public void markMessageRead(Message2 message) {
        com.alibaba.fastjson.JSONObject object = null;
        try {
            if (message.extraJson != null && message.extraJson.length() > 0) {
                object = JSON.parseObject(message.extraJson);
            }
        } catch (JSONException ex) {
            // ignore
        }
        if (object == null) {
            object = new com.alibaba.fastjson.JSONObject();
        }

        try {
            object.put("S", 1);
            object.put("C", 1);
            sendStatusUpdate(message, object.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Orders fetched message objects by their ID field ascending, not by time; objects whose ID
     * cannot be read compare as equal.
     */
    public final class MessageTimeComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            JSONObject object1 = (JSONObject) o1;
            JSONObject object2 = (JSONObject) o2;

            return compareById(object1, object2);
        }

        private static int compareById(JSONObject arg0, JSONObject arg1) {
            try {
                long id1 = arg0.getLong("ID");
                long id2 = arg1.getLong("ID");

                if (id1 > id2) {
                    return 1;
                } else if (id1 == id2) {
                    return 0;
                } else {
                    return -1;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                return 0;
            }
        }


    }
}
