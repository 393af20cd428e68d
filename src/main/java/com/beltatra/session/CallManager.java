/*
 * Coordinates one voice or video call at a time through a single shared instance, covering both
 * incoming and outgoing calls. Incoming calls start at fetchPendingCalls, which loads call
 * messages newer than maxCallMeId, passes the first to handleCallMe and answers the rest with
 * Busy. handleCallMe then checks the room over the signalling channel, and onCheck posts the
 * result to the handler, which either tells the listener or hangs up. Outgoing calls need
 * createRoom, which sets inCall and roomInfo, before startCall can save the call message and post
 * it to the server. currentCall, inCall, remoteMid, the room fields, the signalling channel and
 * the wake lock are shared by every path and cleared together by reset. init must run first,
 * because the wake lock, the key-value store and the server calls all read context or app.
 */
package com.beltatra.session;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.data.CallMessagesTask;
import com.beltatra.data.KeyValueStore;
import com.beltatra.data.MessageDatabase;
import com.beltatra.data.MessageStore;
import com.beltatra.helper.JsonUtils;
import com.beltatra.helper.StringUtils;
import com.beltatra.model.AppConfig;
import com.beltatra.model.ClientStatus;
import com.beltatra.model.Message2;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DebugLog;
import com.beltatra.webrtckit.WebRTCCreateRoomResult;
import com.beltatra.webrtckit.WebRTCJoinRoomResult;
import com.beltatra.webrtckit.WebRTCOnSignallingChannelCheckEvents;
import com.beltatra.webrtckit.WebRTCRoomClient;
import com.beltatra.webrtckit.WebRTCRoomInformation;
import com.beltatra.webrtckit.WebRTCSignallingChannel;
import com.beltatra.webrtckit.WebRTCWebSocketClientSignallingChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public final class CallManager implements StateStore,
        WebRTCOnSignallingChannelCheckEvents,
        WebRTCRoomClient {
    /**
     * Message codes for the handler; onCheck posts HANDLE_CALLME when the room check passes and
     * HANDLE_HANGUP when it returns "false".
     */
    public static final int HANDLE_CALLME = 0;
    public static final int HANDLE_HANGUP = 1;

    public static final String Call_TYPE = "call_type";
    public static final String CALL_MEDIA_TYPE = "call_media_type";
    public static final String CALL_TARGET = "call_target";
    private static final String CALLME_MESSAGE_MAX_ID = "callme_message_max_id";
    private static final String KV_KEY = "callMe";

    private static final String TAG = "Calls";

    private static CallManager instance = new CallManager();

    /**
     * Passed to the first onIncomingCall and then cleared, so only the first incoming call after
     * startup sees true; startCall also clears it.
     */
    public boolean checkPending = true;

    // UI上正在显示和应当显示的Call，包括ringing和inCall的情况, 这两个字段在通话结来后都会清空
    public Message2 currentCall;

    /**
     * True from createRoom until reset; currentCall with inCall false means the call is still
     * ringing (see isRingingFrom).
     */
    public boolean inCall;

    public IMClientApplication app;
    public Context context;

    // The activity interface
    public CallListener listener;

    // 对方的消息id，挂断时发送给服务端
    long remoteMid;

    // UI的当前状态不需要持久化，而callMe是持久化的，这里是最新的callMessage的id
    public long maxCallMeId;
    private KeyValueStore dbHelper;
    /**
     * Decoded room info from the createroom response; startCall sends it in the call request, and
     * reset clears it.
     */
    public String roomInfo;
    /**
     * At most one channel is kept; handleCallMe, reset and leaveRoom hang up the old one before
     * dropping it, and getSignallingChannel creates a new one on demand.
     */
    WebRTCWebSocketClientSignallingChannel signallingChannel;
    WebRTCRoomInformation roomInformation;

    public static CallManager getInstance() {
        return instance;
    }

    private CallManager() {
    }

    public void init(Context context) {
        this.context = context;
        this.app = (IMClientApplication) context.getApplicationContext();
    }

    /**
     * Posting through this handler runs listener callbacks and hangups on the handler's looper
     * thread instead of on the thread that delivered onCheck.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CallManager.HANDLE_CALLME:
                    if (listener != null) {
                        listener.onIncomingCall(checkPending);
                    }
                    checkPending = false;
                    break;
                case CallManager.HANDLE_HANGUP:
                    // The call message is found by its client uuid, which onCheck stores under
                    // "msgUuid".
                    String msgUuid = msg.getData().getString("msgUuid");
                    Message2 callMessage = MessageStore.getInstance().findMessageByUuid(msgUuid);
                    if (callMessage != null) {
                        CallManager.sendStatus(callMessage,
								CallAction.Hangup, 0);
                    }
                    // Only resets when the rejected call is still the current one, so a call that
                    // has already been replaced keeps its state.
                    if (currentCall != null && callMessage != null
                            && currentCall.messageId == callMessage.messageId) {
                        reset();
                    }
                    break;
            }
            return false;
        }
    });

    PowerManager.WakeLock wakeLock = null;
    /**
     * Tells the delayed release in releaseWakeLock whether a new request came in after the release
     * was scheduled.
     */
    boolean wakeRequested = false;

    /**
     * Only one lock is ever held; a repeat request while it is held just sets wakeRequested again
     * and does not acquire a second time.
     */
    private void acquireWakeLock() {
        wakeRequested = true;
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * The release waits 2000 ms; if acquireWakeLock runs in that window, wakeRequested is true
     * again and the lock is kept, so two calls close together share one lock.
     */
    private void releaseWakeLock() {
        wakeRequested = false;

        if (wakeLock != null) {
            new DebounceTask() {
                @Override
                protected void onTriggered() {
                    if (wakeLock != null && !wakeRequested) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                }
            }.schedule(2000);
        }
    }

    private void setListener(CallListener listener) {
        this.listener = listener;
    }

    /**
     * maxId is copied before the task runs, so the query uses the value at the time of the call
     * even though the listener changes maxCallMeId.
     */
    public void fetchPendingCalls() {
        MessageStore store = MessageStore.getInstance();
        long maxId = maxCallMeId;
        MessageStore.MessageListener messageListener = new MessageStore.MessageListener() {
            @Override
            public void onNewMessages(List<Message2> messages) {
                for (int i = 0; i < messages.size(); i++) {
                    Message2 callMessage = messages.get(i);
                    StringBuilder sb = new StringBuilder();
                    sb.append("checkCallMes:").append(callMessage.messageId)
                            .append(" ").append(callMessage.extraJson);
                    // Only the first message in the delivered list is handled; e.g. for messages
                    // 42 then 40, 42 becomes maxCallMeId and is handled, and 40 is answered Busy.
                    if (i == 0) {
                        maxCallMeId = callMessage.messageId;
                        saveMaxCallMeId();
                        handleCallMe(callMessage);
                    } else {
                        sendStatus(callMessage,
								CallAction.Busy, 0);
                    }
                }
            }
        };
        MessageDatabase database = store.getDatabase();
        // The query runs on the store's executor, and the listener is called back when it
        // finishes.
        store.executor.execute(new CallMessagesTask(store, maxId, database, messageListener));
    }

    private void handleCallMe(final Message2 callMessage) {
        String extraJson;
        StringBuilder sb = new StringBuilder();
        sb.append("callMe:").append(callMessage);
        extraJson = callMessage.extraJson;
        // Only incoming CALL messages with no extraJson yet are handled; writing the Show status
        // below marks the message, so it is skipped if it is seen again.
        boolean needPost = (callMessage.contentType == Message2.MessageType.CALL)
                && StringUtils.isEmpty(extraJson) && !callMessage.outgoing;

        if (needPost) {
            // The Show status is saved first, and the decision about busy, replace or ring is made
            // only after the database update finishes.
            callMessage.setExtraJson(buildStatusMessage(
						CallAction.Show, 0));
            MessageStore.getInstance().updateExtraJson(callMessage.messageId,
                    callMessage.extraJson, new MessageStore.MessageCacheCallback() {
                    	@Override
                    	public void onComplete(boolean succeed) {
                    		// While in a call every new call gets Busy; a new call from the
                    		// sender of the ringing call replaces it, others get Busy.
                    		if (CallManager.this.inCall) {
                    			sendStatus(callMessage,
										CallAction.Busy, 0);
                    			return;
                    		}
                    		if (currentCall != null) {
                    			if (currentCall.senderUid != callMessage.senderUid) {
                    				sendStatus(callMessage,
											CallAction.Busy, 0);
                    				return;
                    			}
                    			sendStatus(currentCall,
										CallAction.Hangup, 0);
                    		}
                    		// The accepted call becomes current, and its id is saved so a later
                    		// fetch starts after it.
                    		currentCall = callMessage;
                    		maxCallMeId = callMessage.messageId;
                    		saveMaxCallMeId();

                    		Message2.CallInfo callInfo = currentCall
        							.getCallInfo();
                    		// The room info stored in the call message is decoded with the app's
                    		// codec before the room object is built.
                    		CallManager.this.roomInformation = new WebRTCRoomInformation(
        							app.getRoomInfoCodec().decode(
        									callInfo.roomInfo));

                    		// Any earlier channel is hung up so the check below runs on a fresh
                    		// channel from getSignallingChannel.
                    		if (signallingChannel != null) {
                    			signallingChannel.hangup();
                    			signallingChannel = null;
                    		}
                    		// Held until onCheck releases it, which keeps the device awake while
                    		// the room check is pending.
                    		acquireWakeLock();
                    		getSignallingChannel().check(
									roomInformation, currentCall,
									CallManager.this);
                    	}
                    });
        }
    }

    @Override
    public void onCheck(Object object, String status) {
        Message2 callMessage = (Message2) object;
        Message msg = new Message();
        // Only the exact string "false" rejects the call; any other status, including an empty
        // one, is treated as a ringing call.
        if (status.equals("false")) {
            msg.what = HANDLE_HANGUP;
            Bundle data = new Bundle();
            data.putString("msgUuid", callMessage.clientId);
            msg.setData(data);
        } else {
            msg.what = HANDLE_CALLME;
        }
        this.handler.sendMessage(msg);
        releaseWakeLock();
    }

    /**
     * 拨打电话：保存呼叫消息并向服务端发起呼叫
     */
    public void startCall(final MediaType type, long receiver) {
        // Returns at once unless inCall is set, and createRoom sets it, so createRoom has to run
        // before this.
        if (!inCall) {
            return;
        }

        checkPending = false;

        // currentCall is cleared before the Hangup is sent, so the old call no longer counts as
        // current while it is being hung up.
        if (currentCall != null) {
            Message2 lastCall = currentCall;
            currentCall = null;
            sendStatus(lastCall, CallAction.Hangup, 0);
        }

        final MessageManager msgManager = app.getMessageManager();

        final CallCallback callback = new CallCallback() {
            @Override
            public void onCallStarted(boolean success, long remoteMid, Message2 call) {
                // A response that arrives after reset has cleared inCall is ignored, so a call
                // that was hung up is not reconnected.
                if (!inCall) {
                    return;
                }

                if (success) {
                    CallManager.this.remoteMid = remoteMid;
                    currentCall = call;
                    StringBuilder sb = new StringBuilder();
                    sb.append(" call:").append(currentCall.messageId);
                    listener.onCallConnected();
                } else {
                    listener.onCallFailed();
                }
            }
        };

        final Message2 message = msgManager.createMessage(
				Message2.ChatKind.USER_MESSAGE, receiver,
				Message2.MessageType.CALL);

        // For Video this gives the payload {"type":"video"} and the request parameter type
        // "video".
        String string = type.value().toLowerCase();
        String payload2 = "{" + "\"type\":\"" + string + "\"" + "}";
        message.setPayload(payload2);
        msgManager.saveMessage(message);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("receiver", receiver);
        params.put("type", string);
        params.put("roomInfo", roomInfo);

        JSONObject jsonObject = new JSONObject(params);
        String jsonValue = jsonObject.toString();
        DebugLog.d();
        // The server response is handled by CallStartHandler, which is given the saved message,
        // the callback and the room info.
        ApiHelper.getInstance().addRequest("/api/webrtc/call", params, true, false,
                new CallStartHandler(msgManager, message, callback, roomInfo, type));
    }

    /**
     * Gets the result of a call request: whether it worked, the other side's message id and the
     * call message.
     */
    public interface CallCallback {
        public void onCallStarted(boolean success, long remoteMid, Message2 call);
    };

    /**
     * True only for the current call while it is connected, not while it is ringing.
     */
    public boolean isActiveCall(long messageId) {
        return inCall && currentCall != null
                && currentCall.messageId == messageId;
    }

    private boolean isRingingFrom(long messageId) {
        return !inCall && currentCall != null
                && currentCall.messageId == messageId;
    }

    /**
     * The store is reopened whenever the login server URL or the logged-in user id differs from
     * the one it was opened for, so each account and server keeps its own values.
     */
    public KeyValueStore getDbHelper() {
        long uid = IMClientApplication.getLoginInformation().userId;
        if (dbHelper == null
                || !dbHelper.name.equals(AppConfig.getLoginServerUrl(context))
                || !(dbHelper.ownerId == uid)) {
            dbHelper = KeyValueStore.open(context,
                    AppConfig.getLoginServerUrl(context), uid);
        }
        return dbHelper;
    }

    /**
     * Uses replace on the kv table with a fixed key, so a single row is overwritten each time; the
     * database is closed even if the write fails.
     */
    void saveMaxCallMeId() {
        String string = String.valueOf(maxCallMeId);
        KeyValueStore store = getDbHelper();
        ContentValues values = new ContentValues();
        values.put("key", CALLME_MESSAGE_MAX_ID);
        values.put("value", string);
        SQLiteDatabase database = store.openWritableDatabase();
        try {
            database.replace("kv", null, values);
        } finally {
            database.close();
        }
    }

    /**
     * An empty stored value, or one that does not parse as a number, leaves maxCallMeId as it was;
     * the parse error is only printed.
     */
    private void loadMaxCallMeId() {
        try {
            String string = getDbHelper().getValue(CALLME_MESSAGE_MAX_ID);
            if (StringUtils.isEmpty(string)) {
                return;
            }
            maxCallMeId = Long.parseLong(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("loadCallMeMaxID:").append(maxCallMeId);
        DebugLog.d();
    }

    /**
     * Does nothing unless the status is non-null and belongs to the current call, so status
     * updates for older calls are ignored.
     */
    void processStatus(long messageId, String status) {
        if (this.currentCall != null && status != null
                && messageId == this.currentCall.messageId) {
            StringBuilder sb = new StringBuilder();
            sb.append("processStatus:").append(messageId).append(" ")
                    .append(status);
            this.currentCall.setExtraJson(status);
            Message2.CallInfo info = currentCall.getCallInfo();
            info.setCallJson(status);
            // A missing callJson counts as Hangup; otherwise the JSON "type" field picks the
            // action.
            CallAction action = info.callJson == null ? CallAction.Hangup :
					CallAction.valueOfString(JsonUtils.getJsonString(info.callJson,"type"));
            // Hangup and Busy both end the call; Call and Show only update the stored status.
            switch (action) {
                case Hangup:
                    if (listener != null) {
                        // Listener errors are printed and not thrown, so reset still runs.
                        try {
                            listener.onHangup();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    reset();
                    break;
                case Busy:
                    if (listener != null) {
                        try {
                            listener.onHangup();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    reset();
                    break;
            }
        }
    }

    private static void pauseSync() {
        IMClientApplication.getLoginInformation().lock();
        try {
            IMClientApplication.getLoginInformation().paused = true;
        } finally {
            IMClientApplication.getLoginInformation().unlock();
        }
    }

    /**
     * Builds the status JSON with type, sender (the logged-in user id), time (the duration passed
     * in) and client (the mobile client type); a JSON error is printed and the fields added so far
     * are still returned.
     */
    public static String buildStatusMessage(CallAction status, long duration) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", status.value());
            jsonObject.put("sender", IMClientApplication.getLoginInformation().userId);
            jsonObject.put("time", duration);
            jsonObject.put("client", ClientStatus.ClientType.MOBILE.value());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Any failure while building or sending is printed and not thrown, so callers carry on with
     * their own cleanup.
     */
    public static void sendStatus(Message2 callMessage, CallAction status,
                           long duration) {
        try {
            String payload = buildStatusMessage(status, duration);

            IMClientApplication.getMessageManager().sendStatusUpdate(callMessage,
                    payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each action has the lowercase string used in status JSON; value() returns it and
     * valueOfString maps it back.
     */
    public enum CallAction {
        Hangup("hangup"), Busy("busy"), Call("call"), Show("show");

        private String value = "hangup";

        private CallAction(String value) {
            this.value = value;
        }

        /**
         * Any unknown string maps to Hangup.
         */
        public static CallAction valueOfString(String s) {
            switch (s) {
                case "hangup":
                    return Hangup;
                case "busy":
                    return Busy;
                case "call":
                    return Call;
                case "show":
                    return Show;
                default:
                    return Hangup;
            }
        }

        public String value() {
            return value;
        }
    }

    public enum MediaType {
        Video("video"), Audio("audio");

        private String value = "video";

        private MediaType(String value) {
            this.value = value;
        }

        /**
         * Any unknown string maps to Video.
         */
        public static MediaType valueOfString(String s) {
            switch (s) {
                case "video":
                    return Video;
                case "audio":
                    return Audio;
                default:
                    return Video;
            }
        }

        public String value() {
            return value;
        }
    }

    /**
     * A connected call is saved with a Hangup status and reported to the server's hangup endpoint;
     * a call that is only ringing gets the given status through sendStatus instead, for example
     * Busy to decline.
     */
    public void sendHangup(CallAction status, final long duration) {
        StringBuilder sb = new StringBuilder();
        sb.append("sendHangup:").append(status.toString());
        if (inCall) {
            if (currentCall != null) {
                // On a connected call the stored status is always Hangup with the given duration,
                // whatever status was passed.
                currentCall.setExtraJson(buildStatusMessage(
						CallAction.Hangup, duration));
                // reset() below clears currentCall and remoteMid before the save completes.
                final Message2 call = currentCall;
                final long receiverMid = remoteMid;
                MessageStore.getInstance().saveMessage(currentCall, true,
                        new MessageStore.MessageCacheCallback() {
                            @Override
                            public void onComplete(boolean succeed) {
                                final IMClientApplication app = CallManager.this.app;
                                // Set before the hangup request, once the call message has been
                                // saved.
                                app.getMessageManager().userCursorReset = true;

                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("myMID", call.messageId);
                                params.put("receiver", call.receiverId);
                                params.put("receiverMID", receiverMid);
                                params.put("status", call.extraJson);
                                // The hangup request carries both message ids so the server can
                                // link the two sides of the call; its result is accepted without
                                // checking.
                                app.getApiHelper().addRequest("/api/webrtc/hangup",
                                        params, true, false, new ApiHelper.ResultCallback() {
                                            @Override
                                            public boolean onResult(
                                                    boolean onSuccess, int statusCode,
                                                    JSONObject jsonParsed) {
                                                return true;
                                            }
                                        });
                            }
                        });
            }
            // Runs at once, without waiting for the save or the request, which work on the call
            // and receiverMid copies taken above.
            reset();
        } else {
            if (currentCall != null) {
                sendStatus(currentCall, status, duration);
            }
            reset();
        }
    }

    /**
     * Ends the call locally without sending any status; only the listener is told, then the state
     * is reset.
     */
    void abortCall() {
        if (listener != null) {
            try {
                listener.onHangup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        reset();
    }

    private void cancelCall() {
        if (listener != null) {
            try {
                listener.onHangup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        reset();
    }

    /**
     * Clears every piece of call state, hangs up any signalling channel and releases the wake lock
     * after its 2000 ms delay.
     */
    public void reset() {
        currentCall = null;
        inCall = false;
        remoteMid = 0;
        roomInfo = null;
        roomInformation = null;
        if (signallingChannel != null) {
            signallingChannel.hangup();
            signallingChannel = null;
        }
        releaseWakeLock();
    }

    private Message2 getCurrentCall() {
        return currentCall;
    }

    @Override
    public boolean load(SharedPreferences prefs, Context context) {
        loadMaxCallMeId();
        return true;
    }

    @Override
    public boolean save(SharedPreferences prefs, Context context) {
        saveMaxCallMeId();
        return true;
    }

    /**
     * Clears the current call, the cached store and maxCallMeId (-1), so the next getDbHelper
     * reopens the store for the current user and server.
     */
    @Override
    public boolean isReady(SharedPreferences prefs, Context context) {
        currentCall = null;
        dbHelper = null;
        maxCallMeId = -1;
        return true;
    }

    /**
     * Implemented by the call screen; incoming-call and hangup callbacks come through the handler,
     * the others come from server responses.
     */
    public interface CallListener {
        public void onHangup();

        public void onIncomingCall(boolean checkPending);

        public void onCallConnected();

        public void onCallFailed();
    }

    @Override
    public void createRoom(final WebRTCCreateRoomResult result) {
        // Set before the request so that startCall's inCall check passes; if reset clears it
        // before the response arrives, the response is ignored.
        inCall = true;
        HashMap<String, Object> params = new HashMap<String, Object>();
        app.getApiHelper().addRequest("/api/webrtc/createroom", params, true,
                false, new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean OK, int statusCode, JSONObject jsonParsed) {
                        if (!inCall) {
                            return true;
                        }
                        if (OK && jsonParsed != null) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(" createRoom:").append(jsonParsed);
                            try {
                                roomInformation = null;
                                // The RoomInfo field is decoded with the app's codec; the decoded
                                // string is kept for startCall and also wrapped in the room object
                                // given to the result.
                                String roomInfo = jsonParsed.getString("RoomInfo");
                                CallManager.this.roomInfo = app
                                        .getRoomInfoCodec().decode(roomInfo);
                                roomInformation = new WebRTCRoomInformation(
                                        CallManager.this.roomInfo);
                                result.onCreateRoom(roomInformation, null);

                            } catch (Exception e) {
                                e.printStackTrace();
                                listener.onCallFailed();
                                result.onCreateRoom(null, "create room error");
                            }
                            return true;
                        }

                        listener.onCallFailed();
                        result.onCreateRoom(null, "create room error");
                        return true;
                    }
                });
    }

    @Override
    public void joinRoom(String roomInfo, WebRTCJoinRoomResult result) {
        if (signallingChannel == null) {
            result.onJoinRoom(null, "join room error");
        } else {
            result.onJoinRoom(roomInformation, null);
        }
    }

    @Override
    public void leaveRoom() {
        if (signallingChannel != null) {
            signallingChannel.hangup();
            signallingChannel = null;
        }
        roomInformation = null;

        if (listener != null) {
            listener.onHangup();
        }
    }

    @Override
    public WebRTCSignallingChannel getSignallingChannel() {
        if (this.signallingChannel == null) {
            this.signallingChannel = new WebRTCWebSocketClientSignallingChannel();
        }
        return this.signallingChannel;
    }
}
