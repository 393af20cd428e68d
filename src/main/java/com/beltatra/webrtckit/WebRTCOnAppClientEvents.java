/*
 * Callbacks from a call client to the call screen. They cover errors, changes of client and ICE
 * state, acceptance, local and remote video tracks being added or removed, invitations with their
 * room information, and drops.
 */
package com.beltatra.webrtckit;

import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

/**
 * Events of a WebRTCAppClient, for the call screen.
 */
public interface WebRTCOnAppClientEvents {
    void onError(String description);

    void onChangeAppClientState(WebRTCAppClientState state);

    void onChangeIceConnectionState(PeerConnection.IceConnectionState state);

    void onAccept();

    void onReceiveLocalVideoTrack(VideoTrack videoTrack);

    void onReceiveRemoteVideoTrack(VideoTrack videoTrack);

    void onRemoveLocalVideoTrack(VideoTrack videoTrack);

    void onRemoveRemoteVideoTrack(VideoTrack videoTrack);

    void onInviteSomebody(String invitee, WebRTCRoomInformation roomInfo);

    void onDrop();
}
