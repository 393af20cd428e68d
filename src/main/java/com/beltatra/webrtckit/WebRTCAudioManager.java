/*
 * Wraps the system AudioManager for a call. init records the mode, speakerphone and microphone
 * mute, applies the given mute and picks a device. setAudioDevice switches audio focus, mode and
 * speakerphone together. close restores the recorded values. The initialized flag makes init run
 * once until close, and makes setAudioDevice and close do nothing outside that window. The state
 * callback follows every device switch, including the one made inside init.
 */
package com.beltatra.webrtckit;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Routes call and voice audio to the earpiece or the speaker. init saves the system audio state,
 * and close puts it back.
 */
public class WebRTCAudioManager {
    private final AudioManager audioManager;
    private final Runnable onStateChange;
    private final Handler handler;
    /**
     * Set only after the saved values are recorded, and cleared by close before they are restored.
     */
    private boolean initialized = false;
    private boolean requestFocus;
    private int speakerStream;
    private int earpieceStream;
    private int speakerMode;
    private int earpieceMode;
    private int savedMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;

    /**
     * onStateChange runs after each change of device, posted to handler, or at once when handler
     * is null.
     */
    public static WebRTCAudioManager create(Context context, Runnable onStateChange, Handler handler) {
        return new WebRTCAudioManager(context, onStateChange, handler);
    }

    private WebRTCAudioManager(Context context, Runnable onStateChange, Handler handler) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onStateChange = onStateChange;
        this.handler = handler;
    }

    /**
     * Each device has its own stream (for the audio focus) and audio mode.
     */
    public void init(boolean microphoneMute, WebRTCAudioDevice device, int speakerStream, int earpieceStream,
                     int speakerMode, int earpieceMode, boolean requestFocus) {
        // A second init would overwrite the saved values with the call's own settings, and close
        // could then no longer restore the original state.
        if (initialized) {
            return;
        }
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        this.speakerStream = speakerStream;
        this.earpieceStream = earpieceStream;
        this.speakerMode = speakerMode;
        this.earpieceMode = earpieceMode;
        this.requestFocus = requestFocus;
        audioManager.setMicrophoneMute(microphoneMute);
        // Must be set before setAudioDevice, which returns early while not initialized.
        initialized = true;
        setAudioDevice(device);
    }

    public void setAudioDevice(WebRTCAudioDevice device) {
        if (!initialized) {
            return;
        }
        boolean speaker = device == WebRTCAudioDevice.SPEAKER_PHONE;
        if (requestFocus) {
            // Focus is released and requested again so that the held focus matches the stream of
            // the newly chosen device.
            audioManager.abandonAudioFocus(null);
            // Transient gain asks other audio to pause while the call holds focus, rather than to
            // stop for good.
            audioManager.requestAudioFocus(null, speaker ? speakerStream : earpieceStream,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        audioManager.setMode(speaker ? speakerMode : earpieceMode);
        audioManager.setSpeakerphoneOn(speaker);
        if (onStateChange != null) {
            if (handler != null) {
                handler.post(onStateChange);
            } else {
                onStateChange.run();
            }
        }
    }

    public void close() {
        if (!initialized) {
            return;
        }
        // Cleared first, so a repeated close does nothing.
        initialized = false;
        if (requestFocus) {
            audioManager.abandonAudioFocus(null);
        }
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedMode);
    }
}
