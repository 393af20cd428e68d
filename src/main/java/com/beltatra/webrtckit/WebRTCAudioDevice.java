package com.beltatra.webrtckit;

/**
 * Where call and voice audio is played.
 */
public enum WebRTCAudioDevice {
    EARPIECE,
    SPEAKER_PHONE
}
