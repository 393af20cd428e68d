// Stands in for the old WebRTC call API's video source (org.webrtc.VideoSource); it captures nothing.
package org.webrtc;

public class VideoSource {
    public void stop() {
    }

    public void restart() {
    }

    /** Frees the source and the capturer it was made from; this stand-in holds neither. */
    public void dispose() {
    }
}
