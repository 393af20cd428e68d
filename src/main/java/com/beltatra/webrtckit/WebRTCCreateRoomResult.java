package com.beltatra.webrtckit;

/**
 * Result of WebRTCRoomClient.createRoom: the room, or null and an error text.
 */
public interface WebRTCCreateRoomResult {
    void onCreateRoom(WebRTCRoomInformation roomInfo, String error);
}
