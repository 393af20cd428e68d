// Stands in for the old WebRTC call API's video source (org.webrtc.VideoSource); it captures nothing.
package org.webrtc;

public class VideoSource {
    public void stop() {
    }

    public void restart() {
    }
}
