// Stands in for the old WebRTC call API's hardware encoder probe (org.webrtc.MediaCodecVideoEncoder);
// there is no hardware encoder engine here.
package org.webrtc;

public class MediaCodecVideoEncoder {
    public static boolean isVp8HwSupported() {
        return false;
    }
}
