package com.beltatra.webrtckit;

/**
 * Result of WebRTCRoomClient.joinRoom: the room, or null and an error text.
 */
public interface WebRTCJoinRoomResult {
    void onJoinRoom(WebRTCRoomInformation roomInfo, String error);
}
