// Stands in for the old WebRTC call API's track base (org.webrtc.MediaStreamTrack): keeps the
// enabled flag; no media flows through it.
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
