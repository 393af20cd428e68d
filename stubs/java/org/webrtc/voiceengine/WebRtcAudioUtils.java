// Stands in for the old WebRTC call API's audio effect switches (org.webrtc.voiceengine.WebRtcAudioUtils):
// keeps the choices; there is no audio engine to apply them to.
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private static boolean echoCanceler;
    private static boolean noiseSuppressor;
    private static boolean gainControl;

    private WebRtcAudioUtils() {
    }

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        echoCanceler = enable;
    }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
        noiseSuppressor = enable;
    }

    public static synchronized void setWebRtcBasedAutomaticGainControl(boolean enable) {
        gainControl = enable;
    }

    public static synchronized boolean useWebRtcBasedAcousticEchoCanceler() {
        return echoCanceler;
    }

    public static synchronized boolean useWebRtcBasedNoiseSuppressor() {
        return noiseSuppressor;
    }

    public static synchronized boolean useWebRtcBasedAutomaticGainControl() {
        return gainControl;
    }
}
