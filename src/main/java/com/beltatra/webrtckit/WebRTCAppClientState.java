/*
 * States a call client reports through onChangeAppClientState.
 */
package com.beltatra.webrtckit;

public enum WebRTCAppClientState {
    DISCONNECTED,
    REGISTERING,
    REGISTERED,
    CALLING,
    CONNECTED
}
