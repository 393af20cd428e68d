// Stands in for the old WebRTC call API's factory (org.webrtc.PeerConnectionFactory): it creates the
// stand-in connections, streams, sources and tracks; no media engine stands behind them.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {

    public static class Options {
        public int networkIgnoreMask;
    }

    /** Nothing to set up without a media engine; reports success. */
    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
                                                   boolean initializeVideo, boolean videoHwAcceleration) {
        return true;
    }

    /** Field trials tune the media engine, which is absent; the string is ignored. */
    public static void initializeFieldTrials(String fieldTrials) {
    }

    /** The options steer the absent engine's networking; they are ignored. */
    public void setOptions(Options options) {
    }

    /** Frees the factory; this stand-in holds nothing. */
    public void dispose() {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack();
    }
}
