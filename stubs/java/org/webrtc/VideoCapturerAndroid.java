// Stands in for the old WebRTC call API's camera capturer (org.webrtc.VideoCapturerAndroid). There is
// no capture engine here: create() opens no camera and returns null.
package org.webrtc;

public class VideoCapturerAndroid {

    private VideoCapturerAndroid() {
    }

    public static VideoCapturerAndroid create(String deviceName) {
        return null;
    }

    /** switchDone, if not null, runs once the camera has switched. */
    public void switchCamera(Runnable switchDone) {
    }
}
