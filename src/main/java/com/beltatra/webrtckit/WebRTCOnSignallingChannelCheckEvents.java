package com.beltatra.webrtckit;

/**
 * Answer to WebRTCSignallingChannel.check: the data given to check and the server's reply
 * ("false" when the room is no longer live).
 */
public interface WebRTCOnSignallingChannelCheckEvents {
    void onCheck(Object callbackData, String result);
}
