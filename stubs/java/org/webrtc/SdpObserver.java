// Stands in for the old WebRTC call API's session description callbacks (org.webrtc.SdpObserver).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
