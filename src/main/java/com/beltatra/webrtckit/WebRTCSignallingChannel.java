/*
 * Contract for a room's signalling link. register joins a room under a client id and installs one
 * listener. check asks whether a room is still live and answers through its own callback. The send
 * methods carry signalling or custom text to one client, and broadcast sends to all. The listener
 * hears state changes, the client list on registering, clients joining, hanging up or
 * disconnecting, incoming messages, and a drop.
 */
package com.beltatra.webrtckit;

import java.util.ArrayList;

/**
 * A channel that registers a client in a call room and carries signalling and custom messages
 * between the room's clients.
 */
public interface WebRTCSignallingChannel {

    enum WebRTCSignallingChannelState {
        CLOSED,
        OPENING,
        OPENED,
        REGISTERED,
        ERROR
    }

    interface OnSignallingChannelEvents {
        void onChangeSignallingChannelState(WebRTCSignallingChannelState state);

        void onRegister(ArrayList<String> clients);

        void onClientJoin(String clientId);

        void onClientHangup(String clientId);

        void onClientDisconnect(String clientId);

        void onReceiveSignallingMessage(WebRTCSignallingMessage message, String fromClientId);

        void onReceiveCustomMessage(String message, String fromClientId);

        void onDrop();
    }

    WebRTCRoomInformation getRoomInfo();

    String getClientId();

    WebRTCSignallingChannelState getSignallingChannelState();

    void register(WebRTCRoomInformation roomInfo, String clientId, OnSignallingChannelEvents onSignallingChannelEvents);

    void check(WebRTCRoomInformation roomInfo, Object callbackData, WebRTCOnSignallingChannelCheckEvents callback);

    void drop(String clientId);

    void hangup();

    void sendCustomMessage(String message, String clientId);

    void sendSignallingMessage(WebRTCSignallingMessage message, String clientId);

    void broadcastSignallingMessage(WebRTCSignallingMessage message);
}
