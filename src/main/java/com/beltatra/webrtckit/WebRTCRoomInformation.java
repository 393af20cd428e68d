package com.beltatra.webrtckit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A call room as the server describes it (the RoomInfo text of /api/webrtc/createroom, after the
 * app's room-info codec). Layout:
 * <pre>
 * {"roomId": "r1",
 *  "signallingServer": "ws://host:port/signalling",
 *  "key": "room signalling key",
 *  "p2p": true,
 *  "iceServers": [{"uri": "stun:host:3478", "user": "", "pass": ""}]}
 * </pre>
 * Missing members read as empty (p2p as false); a text that is no JSON object gives an empty room.
 */
public class WebRTCRoomInformation {

    public static class ICEServer {
        private final String uri;
        private final String user;
        private final String pass;

        public ICEServer(String uri, String user, String pass) {
            this.uri = uri;
            this.user = user;
            this.pass = pass;
        }

        public String getUri() {
            return uri;
        }

        public String getUser() {
            return user;
        }

        public String getPass() {
            return pass;
        }
    }

    private String roomId = "";
    private String signallingServerAddress = "";
    private String signallingServerKey = "";
    private boolean p2p;
    private final List<ICEServer> iceServers = new ArrayList<ICEServer>();

    public WebRTCRoomInformation(String json) {
        try {
            JSONObject object = new JSONObject(json);
            roomId = object.optString("roomId");
            signallingServerAddress = object.optString("signallingServer");
            signallingServerKey = object.optString("key");
            p2p = object.optBoolean("p2p");
            JSONArray servers = object.optJSONArray("iceServers");
            if (servers != null) {
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject server = servers.getJSONObject(i);
                    iceServers.add(new ICEServer(server.optString("uri"), server.optString("user"),
                            server.optString("pass")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getRoomId() {
        return roomId;
    }

    public String getSignallingServerAddress() {
        return signallingServerAddress;
    }

    public String getSignallingServerKey() {
        return signallingServerKey;
    }

    public boolean getP2p() {
        return p2p;
    }

    public List<ICEServer> getIceServers() {
        return iceServers;
    }
}
