// Part of the stand-in for the program's own server: calls. The call API (/api/webrtc/createroom, call,
// hangup) and the signalling WebSocket its rooms point at (Java-WebSocket 1.5.7), which registers the
// clients of a room, answers a room check and passes signalling and custom messages and hangups between them.
package com.beltatra.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.stubserver.Store.Msg;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Frames both ways are {"command": ..., "data": ...}; the client sends data as an object (or "" for
 * hangup and heartbeat) and reads it as a string, so replies carry it as JSON text.
 */
final class Calls extends WebSocketServer {

    /** A call room: its key and the clients registered in it, by client id. */
    private static final class Room {
        String id, key;
        final Map<String, WebSocket> clients = new LinkedHashMap<>();
    }

    private final StubServer server;
    private final Map<String, Room> rooms = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    Calls(StubServer server, int port) throws InterruptedException {
        super(new InetSocketAddress(server.host(), port));
        this.server = server;
        setReuseAddr(true);
        setDaemon(true);
        start();
        started.await();
    }

    void close() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- the call API (the caller holds the store's lock)

    Object handle(long me, String path, Map<String, String> p) throws Api.Refused {
        Store db = server.store;
        switch (path) {
            case "/api/webrtc/createroom": {
                JSONObject info = new JSONObject(new LinkedHashMap<>()).fluentPut("roomId", UUID.randomUUID().toString())
                        .fluentPut("signallingServer", "ws://" + server.host() + ":" + getPort() + "/")
                        .fluentPut("key", UUID.randomUUID().toString()).fluentPut("p2p", true).fluentPut("iceServers", new JSONArray());
                Room room = new Room();
                room.id = info.getString("roomId");
                room.key = info.getString("key");
                synchronized (rooms) {
                    rooms.put(room.id, room);
                }
                return new JSONObject().fluentPut("RoomInfo", base64(info.toJSONString()));
            }
            case "/api/webrtc/call": {
                // One CALL message (type 104) serves both sides: the caller's copy and the receiver's.
                long receiver = Long.parseLong(p.getOrDefault("receiver", "0"));
                if (!db.users.containsKey(receiver)) throw new Api.Refused(404);
                JSONObject content = new JSONObject(new LinkedHashMap<>()).fluentPut("roomInfo", base64(p.getOrDefault("roomInfo", "")))
                        .fluentPut("type", p.getOrDefault("type", ""));
                Msg m = db.addMessage(0, me, receiver, 104, content.toJSONString(), "", server.clientType(me), true);
                db.bump("um", receiver);
                db.bump("um", me);
                db.push(receiver, 8, db.messageJson(m).fluentPut("Kind", 0));
                return new JSONObject().fluentPut("MIDS", new JSONObject().fluentPut("MyMID", m.id).fluentPut("ReceiverMID", m.id));
            }
            case "/api/webrtc/hangup": {
                Set<Long> ids = new LinkedHashSet<>();
                for (String key : new String[] {"myMID", "receiverMID"}) {
                    ids.add(Long.parseLong(p.getOrDefault(key, "0")));
                }
                for (long id : ids) {
                    Msg m = db.messages.get(id);
                    if (m == null || m.type != 104 || !db.sees(me, m)) continue;
                    db.addStatus(m, p.getOrDefault("status", ""));
                    for (long uid : db.parties(m)) {
                        db.bump("um", uid);
                    }
                }
                // the caller's client hears of it too, so the status it synced last is this one
                db.push(me, 60, db.versions(me));
                return new JSONObject().fluentPut("Result", 1);
            }
            default:
                throw new Api.Refused(404);
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- the signalling WebSocket

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JSONObject frame = JSON.parseObject(text);
        Object raw = frame.get("data");
        JSONObject data = raw instanceof JSONObject ? (JSONObject) raw
                : raw instanceof String && ((String) raw).startsWith("{") ? JSON.parseObject((String) raw) : new JSONObject();
        synchronized (rooms) {
            switch (frame.getString("command")) {
                case "register": {
                    Room room = rooms.get(data.getString("roomId"));
                    String clientId = data.getString("clientId");
                    boolean ok = room != null && room.key.equals(data.getString("key")) && clientId != null;
                    if (ok) {
                        room.clients.put(clientId, conn);
                        conn.setAttachment(new Object[] {room, clientId});
                    }
                    send(conn, "register", new JSONObject().fluentPut("success", ok)
                            .fluentPut("users", ok ? new ArrayList<>(room.clients.keySet()) : new JSONArray()).toJSONString());
                    if (ok) toOthers(room, clientId, "online", clientId);
                    break;
                }
                case "check": {
                    // "false" once nobody is left in the room: the call is over.
                    Room room = rooms.get(data.getString("roomId"));
                    send(conn, "check", room != null && !room.clients.isEmpty() ? "true" : "false");
                    break;
                }
                case "heartbeat":
                    send(conn, "heartbeat", "");
                    break;
                case "signalling":
                case "custom": {
                    String key = frame.getString("command").equals("custom") ? "message" : "signalling";
                    Object[] at = conn.getAttachment();
                    if (at == null) break;
                    String relayed = new JSONObject().fluentPut(key, data.getString(key)).fluentPut("clientId", at[1]).toJSONString();
                    String to = data.getString("clientId");
                    if (to == null || to.isEmpty()) {
                        toOthers((Room) at[0], (String) at[1], frame.getString("command"), relayed);
                    } else if (((Room) at[0]).clients.containsKey(to)) {
                        send(((Room) at[0]).clients.get(to), frame.getString("command"), relayed);
                    }
                    break;
                }
                case "drop": {
                    // Another device of the same user answered: that client leaves the room.
                    Object[] at = conn.getAttachment();
                    WebSocket other = at == null ? null : ((Room) at[0]).clients.remove(data.getString("clientId"));
                    if (other != null) {
                        other.setAttachment(null);
                        send(other, "drop", "");
                    }
                    break;
                }
                case "hangup":
                    leave(conn, "hangup");
                    conn.close();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (rooms) {
            leave(conn, "disconnect");
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    /** The client leaves its room; the others hear it under the command given; an empty room ends. */
    private void leave(WebSocket conn, String command) {
        Object[] at = conn.getAttachment();
        if (at == null) return;
        conn.setAttachment(null);
        Room room = (Room) at[0];
        if (room.clients.get(at[1]) == conn) room.clients.remove(at[1]);
        toOthers(room, (String) at[1], command, (String) at[1]);
        if (room.clients.isEmpty()) rooms.remove(room.id);
    }

    private void toOthers(Room room, String from, String command, String data) {
        for (Map.Entry<String, WebSocket> e : room.clients.entrySet()) {
            if (!e.getKey().equals(from)) send(e.getValue(), command, data);
        }
    }

    private static void send(WebSocket conn, String command, String data) {
        if (conn.isOpen()) conn.send(new JSONObject().fluentPut("command", command).fluentPut("data", data).toJSONString());
    }
}
