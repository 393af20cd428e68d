package com.beltatra.webrtckit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * An ICE candidate (see WebRTCSignallingMessage for the JSON form). The client id names the remote
 * client it goes to or came from; it is not part of the JSON.
 */
public class WebRTCSignallingMessageICECandidate extends WebRTCSignallingMessage {
    private final IceCandidate candidate;
    private String clientId;

    public WebRTCSignallingMessageICECandidate(IceCandidate candidate) {
        this.candidate = candidate;
    }

    public IceCandidate getCandidate() {
        return candidate;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public WebRTCSignallingMessageType getType() {
        return WebRTCSignallingMessageType.CANDIDATE;
    }

    @Override
    JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", "candidate");
        object.put("id", candidate.sdpMid);
        object.put("label", candidate.sdpMLineIndex);
        object.put("candidate", candidate.sdp);
        return object;
    }
}
