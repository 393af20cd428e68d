/*
 * Switches audio to the speakerphone at full notification volume, then later turns the speaker off
 * and restores a saved volume. The two methods are meant as a pair: the value returned by the
 * first is passed back to the second.
 */
package com.beltatra.helper;

import android.media.AudioManager;

final public class SpeakerHelper {

    /**
     * Sets in-call mode before reading the notification volume. The volume is raised to its
     * maximum only when the speaker was off. Any exception returns 0, and passing that back would
     * restore a silent volume.
     */
    private static int enableSpeakerphone(AudioManager audioManager){
        try {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            int oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            }
            return oldVolume;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Does nothing when the manager is null or the speaker is already off, so a second call
     * changes nothing.
     */
    private static void restoreSpeakerVolume(AudioManager audioManager, int volume){
        try {
            if(audioManager != null && audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);//关闭扬声器
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
