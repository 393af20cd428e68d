/*
 * Implements a signalling channel that exchanges JSON envelopes of the form {"command": ...,
 * "data": ...} over a connection object of type h. register() and check() set the target room and
 * mode and call connect(), which prepares the connection on an AsyncTask. The nested
 * SocketObserver's callbacks then send the register or check request, route each incoming command
 * to a receive method, and on close schedule up to three delayed reconnect attempts. After a
 * successful register, a 20-second heartbeat runs through a Timer and a Handler. The shared flags
 * isCheck, isHangup, dropped, retrying and retryTimes, together with signallingChannelState,
 * decide what each callback may still do.
 */
package com.beltatra.webrtckit;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import b.a.a.g;
import b.a.a.h;
import b.a.a.j;
import b.a.a.l;
import b.a.a.m;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of WebRTCSignallingChannel to send and receive
 * WebSocket messages.
 */
public class WebRTCWebSocketClientSignallingChannel
        implements WebRTCSignallingChannel {
    private static final String TAG = "WebRTCSignallingChannel";
    /**
     * Each command name is the "command" value of outgoing envelopes and also the key that
     * SocketObserver.a(String) matches on incoming ones.
     */
    private static final String COMMAND_REGISTER = "register";
    private static final String COMMAND_ONLINE = "online";
    private static final String COMMAND_HANGUP = "hangup";
    private static final String COMMAND_DISCONNECT = "disconnect";
    private static final String COMMAND_SIGNALLING = "signalling";
    private static final String COMMAND_CUSTOM = "custom";
    private static final String COMMAND_HEARTBEAT = "heartbeat";
    private static final String COMMAND_CHECK = "check";
    private static final String COMMAND_DROP = "drop";
    /**
     * Envelope keys; the "data" value is a plain string for some commands and a nested JSON object
     * for others.
     */
    private static final String ARG_COMMAND = "command";
    private static final String ARG_DATA = "data";

    private h socketConnection;

    /**
     * Held here as a strong reference because connect() gives the connection only a WeakReference
     * to it.
     */
    private SocketObserver webSocketObserver = new SocketObserver();
    /**
     * Change this only through setSignallingChannelState so listeners are told and the heartbeat
     * is stopped on CLOSED or ERROR.
     */
    private WebRTCSignallingChannelState signallingChannelState = WebRTCSignallingChannelState.CLOSED;
    private WebRTCRoomInformation roomInformation;
    private String clientId;
    private WebRTCSignallingChannel.OnSignallingChannelEvents onSignallingChannelEvents;
    private WebRTCOnSignallingChannelCheckEvents onSignallingChannelCheckEvents;
    /**
     * True from check() until the check reply is handled; it makes the open callback send a check
     * instead of a register, and makes a close report "false" to the check callback.
     */
    private boolean isCheck = false;
    /**
     * Set by hangup() and never cleared in this class, so an instance hangs up at most once and
     * every pending retry runnable exits early after it.
     */
    private boolean isHangup;
    /**
     * Set when the server sends a drop command; from then on sendText, sendHeartbeat and hangup do
     * nothing, and a close neither retries nor changes the state.
     */
    private boolean dropped = false;

    /**
     * Counts reconnect attempts; values 0 to 2 still allow a retry. It is set to 100 while a
     * register or check reply is being handled, so a close that follows a failed register or a
     * finished check does not reconnect.
     */
    private int retryTimes = 0;
    /**
     * Keeps a burst of close callbacks from scheduling more than one pending reconnect.
     */
    private boolean retrying = false;

    Timer timer = null;
    TimerTask task = null;
    /**
     * Opaque value handed back unchanged in onCheck, then cleared.
     */
    private Object checkCallbackData;


    /**
     * Repeated states are ignored, so listeners see only real transitions. Callers on the
     * AsyncTask thread make the listener run on that thread.
     */
    private void setSignallingChannelState(WebRTCSignallingChannelState state) {
        if (signallingChannelState != state) {
            signallingChannelState = state;
            if (onSignallingChannelEvents != null) {
                onSignallingChannelEvents.onChangeSignallingChannelState(
                        signallingChannelState);
            }

            if (signallingChannelState == WebRTCSignallingChannelState.CLOSED
                    || signallingChannelState == WebRTCSignallingChannelState.ERROR) {
                stopHeartbeatTimer();
            }
        }
    }


    /**
     * Drops the text silently unless the channel is OPENED or REGISTERED, a connection exists and
     * its b() returns true, the same condition connect() refuses to proceed under.
     */
    private void sendText(String text) {
        if (dropped) return;

        if (signallingChannelState == WebRTCSignallingChannelState.CLOSED
                || signallingChannelState == WebRTCSignallingChannelState.OPENING
                || signallingChannelState == WebRTCSignallingChannelState.ERROR) {

            // In the CLOSED state the leftover connection is also released, so a later connect()
            // creates a new one.
            if (socketConnection != null && signallingChannelState == WebRTCSignallingChannelState.CLOSED) {
                socketConnection.a();
                socketConnection = null;
            }

            return;
        }


        if (socketConnection == null) {
            return;
        }


        if (!socketConnection.b()) {
            return;
        }


        socketConnection.a.a(new l.n(text));
    }

    /**
     * Wraps a string payload in the envelope; for example, a heartbeat is sent as
     * {"command":"heartbeat","data":""}.
     */
    private void sendCommand(final String command, final String data) {
        JSONObject object = new JSONObject();
        try {
            object.put(ARG_COMMAND, command);
            object.put(ARG_DATA, data);
            sendText(object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same envelope, but the payload is nested as a JSON object instead of a string.
     */
    private void sendCommand(final String command, final JSONObject data) {
        JSONObject object = new JSONObject();
        try {
            object.put(ARG_COMMAND, command);
            object.put(ARG_DATA, data);
            sendText(object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built on the thread that creates the channel, so heartbeats posted from the Timer thread are
     * sent on that thread's looper. Returning false lets Handler.handleMessage run too.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                sendHeartbeat();
            }
            return false;
        }
    });

    private void sendHeartbeat() {
        if (dropped) return;

        sendCommand(COMMAND_HEARTBEAT, "");
    }

    /**
     * Sent from the open callback or from register(); roomInformation must already be set, or
     * getRoomId throws a NullPointerException that escapes this method.
     */
    private void sendRegister() {

        JSONObject object = new JSONObject();
        try {
            object.put("roomId", roomInformation.getRoomId());
            object.put("clientId", clientId);
            object.put("key", roomInformation.getSignallingServerKey());
            sendCommand(COMMAND_REGISTER,object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendCheck() {
        JSONObject object = new JSONObject();
        try {
            object.put("roomId", roomInformation.getRoomId());
            sendCommand(COMMAND_CHECK,object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void receiveHeartbeat() {
    }

    /**
     * Clears both the Timer and its task, so it can be called repeatedly and before any timer
     * exists.
     */
    private void stopHeartbeatTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (task != null) {
            task.cancel();
            task = null;
        }

    }

    /**
     * Always replaces any running timer, so there is never more than one heartbeat schedule.
     */
    private void startHeartbeatTimer() {
        stopHeartbeatTimer();
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };

        timer = new Timer();
        // The first heartbeat goes out 20 s after registering, then one every 20 s until CLOSED,
        // ERROR or drop stops the timer.
        timer.schedule(task, 20000, 20000);
    }

    /**
     * Returns null when the key is absent or the value is not a JSONArray (the exception is
     * caught). Elements are added exactly as JSONArray.get returns them, so a list of JSON strings
     * holds Strings.
     */
    public static ArrayList getArrayList(JSONObject jsonObject, String name) {
        try {

            if (!jsonObject.has(name)) {
                return null;
            }

            ArrayList list = new ArrayList();
            JSONArray jsonArray = jsonObject.getJSONArray(name);
            for (int i = 0; i < jsonArray.length(); i++) {

                Object item = jsonArray.get(i);
                list.add(item);
            }

            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Expects data such as {"users":["a","b"]}. With clientId "b" the users are passed to
     * onRegister and the state becomes REGISTERED; with a missing array, or one that does not
     * contain the own id, the state becomes ERROR.
     */
    private void receiveRegisterResult(final String data) {
        retryTimes = 100;
        try {
            JSONObject object = new JSONObject(data);
            if (object.has("success")) {
                boolean success = object.getBoolean("success");
            }

            ArrayList<String> users = getArrayList(object, "users");
            // The own clientId must appear in the returned users to count as registered.
            if (users == null || !users.contains(clientId)) {
                setSignallingChannelState(WebRTCSignallingChannelState.ERROR);
                return;
            }


            if (roomInformation.getP2p() && users!=null && (users.size() == 0 || !users.contains(clientId))) {
                setSignallingChannelState(WebRTCSignallingChannelState.ERROR);
                return;
            }


            // Passes the listener a separate list.
            ArrayList<String> result = new ArrayList<>();
            result.addAll(users);

            onSignallingChannelEvents.onRegister(result);
            setSignallingChannelState(WebRTCSignallingChannelState.REGISTERED);

            // begin heartbeat timer
            retryTimes = 0;
            // Heartbeat starts only after a confirmed register; restarting the timer resets its 20
            // s phase.
            stopHeartbeatTimer();
            startHeartbeatTimer();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void receiveOnline(final String data) {
        onSignallingChannelEvents.onClientJoin(data);
    }

    private void receiveHangup(final String data) {
        onSignallingChannelEvents.onClientHangup(data);
    }

    private void receiveDisconnect(final String data) {
        onSignallingChannelEvents.onClientDisconnect(data);
    }

    /**
     * Data must carry string fields "signalling" and "clientId"; if either is missing, the
     * JSONException is caught and the message is dropped without notifying anyone.
     */
    private void receiveSignallingMessage(final String data) {
        try {
            JSONObject object = new JSONObject(data);
            final String signallingMessage = object.getString("signalling");
            final String fromClientId = object.getString("clientId");
            WebRTCSignallingMessage message =
                    WebRTCSignallingMessage.messageFromJSONString(signallingMessage);
            onSignallingChannelEvents.onReceiveSignallingMessage(message, fromClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout as signalling messages, with "message" instead of "signalling"; malformed input
     * is dropped.
     */
    private void receiveCustomMessage(final String data) {
        try {
            JSONObject object = new JSONObject(data);
            final String message = object.getString("message");
            final String fromClientId = object.getString("clientId");
            onSignallingChannelEvents.onReceiveCustomMessage(message, fromClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers the result once: isCheck is cleared and the callback data released, so a second
     * reply or a later close does not call onCheck again.
     */
    private void receiveCheckResult(final String data) {

        if (!isCheck) return;

        retryTimes = 100;

        isCheck = false;

        if (onSignallingChannelCheckEvents != null) {
            onSignallingChannelCheckEvents.onCheck(checkCallbackData, data);
        }
        checkCallbackData = null;
    }

    @Override
    public WebRTCRoomInformation getRoomInfo() {
        return roomInformation;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public WebRTCSignallingChannelState getSignallingChannelState() {
        return signallingChannelState;
    }

    /**
     * A REGISTERED channel gives up its current connection before reconnecting; in any other state
     * an existing connection object is reused.
     */
    private void connect() {

        if (signallingChannelState == WebRTCSignallingChannelState.REGISTERED
                && socketConnection != null) {
            socketConnection.a();
            socketConnection = null;
        }

        if (socketConnection == null) {
            socketConnection = new h();
        }

        // Connection setup runs off the calling thread. Any failure, including a URI without a
        // scheme (getScheme returns null), ends in ERROR on the background thread.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    new StringBuilder("WebSocket connecting to: ")
                            .append(roomInformation.getSignallingServerAddress());

                    // open the WebSocket connection with default options
                    h connection = socketConnection;
                    URI uri = new URI(roomInformation.getSignallingServerAddress());
                    SocketObserver observer = webSocketObserver;
                    m options = new m();
                    if (connection.b()) {
                        throw new j("already connected");
                    }
                    connection.b_4 = uri;
                    // Only ws and wss addresses are accepted.
                    if (!connection.b_4.getScheme().equals("ws") && !connection.b_4.getScheme().equals("wss")) {
                        throw new j("unsupported scheme for WebSockets URI");
                    }
                    connection.c = null;
                    connection.d = new WeakReference<>(observer);
                    connection.e = new m(options);
                    connection.d();

                } catch (j e) {
                    setSignallingChannelState(WebRTCSignallingChannelState.ERROR);
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    setSignallingChannelState(WebRTCSignallingChannelState.ERROR);
                    e.printStackTrace();
                } catch (Exception e) {
                    setSignallingChannelState(WebRTCSignallingChannelState.ERROR);
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Clears check mode so the open callback sends register. If the socket is already OPENED, the
     * register request goes out right away without reconnecting.
     */
    @Override
    public void register(WebRTCRoomInformation roomInfo, String clientId, OnSignallingChannelEvents onSignallingChannelEvents) {
        isCheck = false;

        this.roomInformation = roomInfo;
        this.clientId = clientId;
        this.onSignallingChannelEvents = onSignallingChannelEvents;
        if (signallingChannelState == WebRTCSignallingChannelState.OPENED) {
            sendRegister();
            return;
        }

        connect();
    }

    /**
     * Check mode makes the open callback send {"roomId": ...} as a check; the reply, or "false" on
     * close, goes to callback.onCheck together with callbackData.
     */
    @Override
    public void check(WebRTCRoomInformation roomInfo, final Object callbackData, final WebRTCOnSignallingChannelCheckEvents callback) {
        this.roomInformation = roomInfo;
        this.onSignallingChannelCheckEvents = callback;
        checkCallbackData = callbackData;
        isCheck = true;

        connect();
    }

    /**
     * Asks the server to drop the given client; like every send, it is discarded unless the
     * channel is OPENED or REGISTERED.
     */
    @Override
    public void drop(String clientId) {
        JSONObject object = new JSONObject();
        try {
            object.put("clientId", clientId);
            sendCommand(COMMAND_DROP, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The hangup command is sent before the state moves to CLOSED, because sendText discards text
     * in the CLOSED state; moving to CLOSED also stops the heartbeat.
     */
    @Override
    public void hangup() {
        if (isHangup) return;
        if (dropped) return;

        isHangup = true;
        sendCommand(COMMAND_HANGUP, "");
        setSignallingChannelState(WebRTCSignallingChannelState.CLOSED);
    }

    @Override
    public void sendCustomMessage(String message, String clientId) {
        JSONObject object = new JSONObject();
        try {
            object.put("message", message);
            object.put("clientId", clientId);
            sendCommand(COMMAND_CUSTOM, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The serialized message travels as a string inside the data object, under the key
     * "signalling", next to the target clientId.
     */
    @Override
    public void sendSignallingMessage(WebRTCSignallingMessage message, String clientId) {
        JSONObject object = new JSONObject();
        try {
            object.put(COMMAND_SIGNALLING, message.getJSONString());
            object.put("clientId", clientId);
            sendCommand(COMMAND_SIGNALLING, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses sendSignallingMessage with an empty clientId.
     */
    @Override
    public void broadcastSignallingMessage(WebRTCSignallingMessage message) {
        sendSignallingMessage(message, "");
    }

    private final class SocketObserver
            implements g.a_2 {


        /**
         * Marks the channel OPENED, which sendText requires, and then sends the request that
         * matches the current mode.
         */
        @Override
        public void a() {

            new StringBuilder("WebSocket client opened to: ")
                    .append(roomInformation.getSignallingServerAddress());
            setSignallingChannelState(WebRTCSignallingChannelState.OPENED);
            if (!isCheck) {
                sendRegister();
            } else {
                sendCheck();
            }
        }

        /**
         * Unknown commands are ignored. Heartbeat replies need no action.
         */
        @Override
        public void a(final String data) {
            try {
                JSONObject object = new JSONObject(data);

                String command = object.getString(ARG_COMMAND);
                if (command.equals(COMMAND_REGISTER)) {
                    receiveRegisterResult(object.getString(ARG_DATA));
                } else if (command.equals(COMMAND_HEARTBEAT)) {
                    receiveHeartbeat();
                } else if (command.equals(COMMAND_DISCONNECT)) {
                    receiveDisconnect(object.getString(ARG_DATA));
                } else if (command.equals(COMMAND_HANGUP)) {
                    receiveHangup(object.getString(ARG_DATA));
                } else if (command.equals(COMMAND_SIGNALLING)) {
                    receiveSignallingMessage(object.getString(ARG_DATA));
                } else if (command.equals(COMMAND_CUSTOM)) {
                    receiveCustomMessage(object.getString(ARG_DATA));
                } else if (command.equals(COMMAND_ONLINE)) {
                    receiveOnline(object.getString(ARG_DATA));
                } else if (command.equals(COMMAND_CHECK)) {
                    receiveCheckResult(object.getString(ARG_DATA));
                }else if (command.equals(COMMAND_DROP)) {

                    // A drop is final for this instance: sends and retries stop, the listener is
                    // told, and the connection is released.
                    dropped = true;
                    onSignallingChannelEvents.onDrop();

                    stopHeartbeatTimer();

                    if (socketConnection != null) {
                        socketConnection.a();
                        socketConnection = null;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Called when the incoming text is not a JSON envelope with a "command" string, or
                // when a dispatched command has no "data" string.
                socketConnection.a();
            }
        }

        /**
         * Reconnects only from REGISTERED or CLOSED, so ERROR, OPENING and OPENED go straight to
         * the closing steps below.
         */
        @Override
        public void a(final g.a_2.a_3 code, final String reason) {
            new StringBuilder("WebSocket client closed. Code: ").append(code)
                    .append(". Reason: ").append(reason)
                    .append(". State: ").append(signallingChannelState);

            if (signallingChannelState == WebRTCSignallingChannelState.REGISTERED ||
                    signallingChannelState == WebRTCSignallingChannelState.CLOSED) {

                // The delay grows with each attempt: retryTimes 0, 1 and 2 become 1, 2 and 3,
                // giving waits of 1000, 2000 and 3000 ms; a fourth close gives up.
                if (retryTimes <= 2 && !dropped) {

                    if (retrying) return;

                    retryTimes = retryTimes + 1;
                    retrying = true;

                    // new Handler() uses the looper of the thread running this callback. The
                    // runnable repeats register or check with the stored arguments, unless
                    // hangup() happened in the meantime.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retrying = false;

                            if (isHangup) return;

                            if (isCheck) {
                                check(roomInformation, checkCallbackData, onSignallingChannelCheckEvents);
                            } else {
                                register(roomInformation, clientId,onSignallingChannelEvents);
                            }
                        }
                    }, retryTimes * 1000);
                    return;
                }
            }

            // Once dropped, the state is left as it is.
            if (!dropped)
            setSignallingChannelState(WebRTCSignallingChannelState.CLOSED);

            // A check that never got a reply is answered with "false"; receiveCheckResult ignores
            // this if the reply already arrived.
            if (isCheck) {
                receiveCheckResult("false");
            }
        }

        @Override
        public void b() {

        }

        @Override
        public void c() {

        }
    }

}
