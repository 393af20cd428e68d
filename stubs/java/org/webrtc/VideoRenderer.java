// Stands in for the old WebRTC call API's renderer (org.webrtc.VideoRenderer); no frames arrive.
package org.webrtc;

public class VideoRenderer {

    /** Where a track's frames would be drawn. */
    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }

    public void dispose() {
    }
}
