// Stands in for the old WebRTC call API's media stream (org.webrtc.MediaStream): keeps the tracks it
// is given.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
    public final List<VideoTrack> videoTracks = new ArrayList<VideoTrack>();
    private final String label;

    public MediaStream(String label) {
        this.label = label;
    }

    /**
     * Always true here; the WebRTC version returns false when the native stream rejects the track.
     */
    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    @Override
    public String toString() {
        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
