/*
 * Immutable bundle of a call's video and audio settings. Every field is public and final, so
 * changing any setting means building a new instance.
 */
package com.beltatra.webrtckit;

/**
 * Media settings of a call. A width, height, frame rate or bitrate of 0 means "not set".
 */
public class WebRTCPeerConnectionParameters {
    public final boolean videoCallEnabled;
    /**
     * Capture size in pixels, for example 1280 by 720. Either value can be 0 independently.
     */
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoStartBitrate;
    /**
     * Codec names are kept as free text, and nothing here checks them.
     */
    public final String videoCodec;
    /**
     * Read only as a flag. This class does not apply it when videoCallEnabled is false.
     */
    public final boolean videoCodecHwAcceleration;
    public final int audioStartBitrate;
    public final String audioCodec;
    public final boolean cpuOveruseDetection;

    public WebRTCPeerConnectionParameters(boolean videoCallEnabled, int videoWidth, int videoHeight,
                                          int videoFps, int videoStartBitrate, String videoCodec,
                                          boolean videoCodecHwAcceleration, int audioStartBitrate,
                                          String audioCodec, boolean cpuOveruseDetection) {
        this.videoCallEnabled = videoCallEnabled;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoStartBitrate = videoStartBitrate;
        this.videoCodec = videoCodec;
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
        this.audioStartBitrate = audioStartBitrate;
        this.audioCodec = audioCodec;
        this.cpuOveruseDetection = cpuOveruseDetection;
    }
}
