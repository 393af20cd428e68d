package com.beltatra.webrtckit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * A signalling message between two call clients, carried as JSON text:
 * <pre>
 * {"type": "offer",  "sdp": "v=0 ..."}
 * {"type": "answer", "sdp": "v=0 ..."}
 * {"type": "candidate", "id": sdpMid, "label": sdpMLineIndex, "candidate": "candidate:..."}
 * </pre>
 */
public abstract class WebRTCSignallingMessage {

    public enum WebRTCSignallingMessageType {
        OFFER,
        ANSWER,
        CANDIDATE
    }

    public abstract WebRTCSignallingMessageType getType();

    abstract JSONObject toJSON() throws JSONException;

    public String getJSONString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a text that is no message of a known type.
     */
    public static WebRTCSignallingMessage messageFromJSONString(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String type = object.getString("type");
            if (type.equals("offer")) {
                return new WebRTCSignallingMessageSessionDescription(
                        new SessionDescription(SessionDescription.Type.OFFER, object.getString("sdp")));
            } else if (type.equals("answer")) {
                return new WebRTCSignallingMessageSessionDescription(
                        new SessionDescription(SessionDescription.Type.ANSWER, object.getString("sdp")));
            } else if (type.equals("candidate")) {
                return new WebRTCSignallingMessageICECandidate(new IceCandidate(object.getString("id"),
                        object.getInt("label"), object.getString("candidate")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
