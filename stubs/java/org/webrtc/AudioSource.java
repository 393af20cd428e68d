// Stands in for the old WebRTC call API's audio source (org.webrtc.AudioSource); it captures nothing.
package org.webrtc;

public class AudioSource {
    /** Frees the source; this stand-in holds nothing. */
    public void dispose() {
    }
}
