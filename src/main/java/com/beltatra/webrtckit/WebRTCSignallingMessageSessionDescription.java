/*
 * Wraps one SDP offer or answer for the signalling channel. The wrapped description's type decides
 * both getType and the type text written to JSON.
 */
package com.beltatra.webrtckit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * An offer or an answer (see WebRTCSignallingMessage for the JSON form).
 */
public class WebRTCSignallingMessageSessionDescription extends WebRTCSignallingMessage {
    private final SessionDescription sessionDescription;

    public WebRTCSignallingMessageSessionDescription(SessionDescription sessionDescription) {
        this.sessionDescription = sessionDescription;
    }

    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    @Override
    public WebRTCSignallingMessageType getType() {
        // Any type other than OFFER is reported as ANSWER.
        return sessionDescription.type == SessionDescription.Type.OFFER
                ? WebRTCSignallingMessageType.OFFER : WebRTCSignallingMessageType.ANSWER;
    }

    @Override
    JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", getType() == WebRTCSignallingMessageType.OFFER ? "offer" : "answer");
        // Only the type and the SDP text are written; messageFromJSONString reads back the same
        // two keys.
        object.put("sdp", sessionDescription.description);
        return object;
    }
}
