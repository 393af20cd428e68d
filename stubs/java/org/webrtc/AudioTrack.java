// Stands in for the old WebRTC call API's audio track (org.webrtc.AudioTrack); no sound is captured
// or played.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
