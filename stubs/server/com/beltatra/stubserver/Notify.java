// Part of the stand-in for the program's own server: the TCP notify connection.
package com.beltatra.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.stubserver.Store.User;
import com.beltatra.util.CryptoKeys;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Frames are [u8 protocol][i16 LE length][payload]: 1 JSON, 2 transfer ([i16 LE child][UTF-8 JSON]),
 * 3 heartbeat, 4 renew session. The client's login frame comes in plain; every payload the server
 * sends is encrypted with a key seeded from the session's TokenKey that does not advance (the client
 * decrypts with new receive keys disabled), and payloads the client sends after it has received
 * anything are decrypted with an advancing key.
 */
final class Notify {

    private static final class Conn {
        Socket socket;
        OutputStream out;
        long uid;
        CryptoKeys cipher;
        volatile boolean sent;
    }

    private final StubServer server;
    private final ServerSocket listener;
    private final Map<Long, Conn> online = new ConcurrentHashMap<>();
    private final List<Conn> all = new ArrayList<>();

    Notify(StubServer server, int port) throws IOException {
        this.server = server;
        listener = new ServerSocket(port, 50, InetAddress.getByName(server.host()));
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Conn c = new Conn();
                    c.socket = listener.accept();
                    c.out = c.socket.getOutputStream();
                    synchronized (all) {
                        all.add(c);
                    }
                    daemon(() -> serve(c));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-notify");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return listener.getLocalPort();
    }

    boolean isOnline(long uid) {
        return online.containsKey(uid);
    }

    void close() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (all) {
            for (Conn c : all) {
                closeSocket(c);
            }
        }
    }

    private static void closeSocket(Conn c) {
        try {
            c.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (true) {
                int protocol = in.read();
                if (protocol < 0) break;
                int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (length > 0 && c.sent && c.cipher != null) c.cipher.Decrypt(payload, 0, length);
                if (protocol == 1 && c.uid == 0) {
                    login(c, JSON.parseObject(new String(payload, StandardCharsets.UTF_8)));
                } else if (protocol == 3) {
                    send(c, 3, new byte[0]);
                }
            }
        } catch (Exception e) {
            // connection ended
        } finally {
            closeSocket(c);
            synchronized (all) {
                all.remove(c);
            }
            goneOffline(c);
        }
    }

    /** {"P":1,"D":{"UID","TokenID"}}: an unknown token gets frame 4 (sign fail, log in again), a wrong uid Result false. */
    private void login(Conn c, JSONObject frame) {
        JSONObject d = frame == null || frame.getIntValue("P") != 1 ? null : frame.getJSONObject("D");
        StubServer.Session s = server.session(d == null ? null : d.getString("TokenID"));
        if (s == null) {
            send(c, 4, new byte[0]);
            closeSocket(c);
            return;
        }
        c.cipher = StubServer.seeded(s.tokenKey);
        c.cipher.setEnableNewSendKey(false);
        c.cipher.setEnableNewRecvKey(true);
        boolean ok = d.getLongValue("UID") == s.uid;
        sendJson(c, new JSONObject().fluentPut("P", 1).fluentPut("D", new JSONObject().fluentPut("Result", ok)));
        if (!ok) {
            closeSocket(c);
            return;
        }
        List<Object[]> frames;
        synchronized (server.store) {
            c.uid = s.uid;
            Conn old = online.put(s.uid, c);
            if (old != null) closeSocket(old);
            User u = server.store.users.get(s.uid);
            u.states = new com.alibaba.fastjson.JSONArray();
            u.states.add(new JSONObject().fluentPut("S", 1).fluentPut("O", 3).fluentPut("C", s.clientType));
            if (u.onlineSince == 0) u.onlineSince = System.currentTimeMillis();
            server.store.statusChanged(s.uid, online.keySet());
            frames = server.collectFrames();
        }
        sendAll(frames);
    }

    private void goneOffline(Conn c) {
        if (c.uid == 0) return;
        List<Object[]> frames;
        synchronized (server.store) {
            online.remove(c.uid, c);
            if (online.containsKey(c.uid)) return;
            User u = server.store.users.get(c.uid);
            u.states = new com.alibaba.fastjson.JSONArray();
            if (u.onlineSince > 0) u.onlineMs += System.currentTimeMillis() - u.onlineSince;
            u.onlineSince = 0;
            server.store.statusChanged(c.uid, online.keySet());
            frames = server.collectFrames();
        }
        sendAll(frames);
    }

    /** {"P":3}: the user logged in on another device; this connection ends. */
    void drop(long uid) {
        Conn c = online.remove(uid);
        if (c != null) {
            sendJson(c, new JSONObject().fluentPut("P", 3));
            closeSocket(c);
        }
    }

    private void sendJson(Conn c, JSONObject json) {
        send(c, 1, json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(Conn c, int protocol, byte[] payload) {
        synchronized (c) {
            byte[] data = payload.clone();
            if (data.length > 0) c.cipher.Encrypt(data, 0, data.length);
            ByteBuffer frame = ByteBuffer.allocate(3 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.put((byte) protocol).putShort((short) data.length).put(data);
            try {
                c.out.write(frame.array());
                c.out.flush();
                c.sent = true;
            } catch (IOException e) {
                closeSocket(c);
            }
        }
    }

    /** Frames {uid, child protocol, JSON} go out as transfer frames to whoever of them is online. */
    void sendAll(List<Object[]> frames) {
        for (Object[] f : frames) {
            Conn c = online.get((Long) f[0]);
            if (c == null) continue;
            int child = (Integer) f[1];
            byte[] text = ((JSONObject) f[2]).toJSONString().getBytes(StandardCharsets.UTF_8);
            if (text.length > 4096) {
                // too long for one read of the client: it gets the version summary and syncs instead
                child = 60;
                synchronized (server.store) {
                    text = server.store.versions(c.uid).toJSONString().getBytes(StandardCharsets.UTF_8);
                }
            }
            ByteBuffer payload = ByteBuffer.allocate(2 + text.length).order(ByteOrder.LITTLE_ENDIAN);
            payload.putShort((short) child).put(text);
            send(c, 2, payload.array());
        }
    }
}
