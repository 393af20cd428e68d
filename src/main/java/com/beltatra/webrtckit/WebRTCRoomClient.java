package com.beltatra.webrtckit;

/**
 * Creates or joins a call room and owns the room's signalling channel.
 */
public interface WebRTCRoomClient {
    void createRoom(WebRTCCreateRoomResult result);

    void joinRoom(String roomInfo, WebRTCJoinRoomResult result);

    void leaveRoom();

    WebRTCSignallingChannel getSignallingChannel();
}
