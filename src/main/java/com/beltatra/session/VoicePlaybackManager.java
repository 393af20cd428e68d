/*
 * Plays one Speex voice file at a time through SpeexPlaybackManager and reports the end of
 * playback by broadcast. play records the voice id and stream type, raises the stream volume,
 * starts the player thread and takes a proximity wake lock. onFinished runs as the player's
 * listener: it releases the lock, plays an end sound on completion, clears voiceId and player, and
 * sends a voicePlayStopped intent carrying the file path, the id and the completion flag.
 * isPlaying simply reports whether player is set, so these fields hold the current-playback state.
 */
package com.beltatra.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.beltatra.audio.SpeexPlaybackManager;
import com.beltatra.audio.SpeexPlayer;
import com.beltatra.model.BroadcastActions;

import java.io.File;

public final class VoicePlaybackManager implements SpeexPlayer.PlaybackListener {

    private static VoicePlaybackManager instance = new VoicePlaybackManager();

    public static VoicePlaybackManager getInstance() {
        return instance;
    }

    private VoicePlaybackManager() {
    }

    public Context context;

    private void setContext(Context val) {
        context = val;
    }

    public String voiceId;

    private String getVoiceId() {
        return voiceId;
    }

    public SpeexPlaybackManager player;

    public boolean isPlaying() {
        return player != null;
    }

    public int streamType;
    private int savedVolume = -1;

    /**
     * Does nothing when idle; otherwise it hands the player a listener that forwards the result to
     * onFinished, which clears the state and broadcasts.
     */
    public void stopPlayback() {
        if (player == null)
            return;
        player.startPlayback(new SpeexPlayer.PlaybackListener() {
            @Override
            public void onFinished(boolean completed) {
                VoicePlaybackManager.this.onFinished(completed);
            }
        });
    }

    private void stopPlayer() {
        if (player == null || player.player == null)
            return;
        player.player.stop();
    }

    /**
     * Raises the volume to 75% of the stream maximum, truncated, only when it is currently below
     * that level. With max 15 the target is 11.25, so a current level of 5 becomes 11 and a level
     * of 12 is left alone. savedVolume keeps the level from before the first boost, and later
     * boosts do not overwrite it.
     */
    public void boostVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int cur = audioManager.getStreamVolume(streamType);
        final int max = audioManager.getStreamMaxVolume(streamType);
        final double boostVolume = (double) max * 0.75d;
        if (cur < boostVolume) {
            if (savedVolume < 0) {
                savedVolume = cur;
            }
            audioManager.setStreamVolume(streamType, (int) boostVolume, 0 /* removing audio UI */);
        }
    }

    /**
     * Does nothing when the type is unchanged. Otherwise it points the activity's volume keys at
     * the new stream, boosts that stream, and passes the type on to the manager and its underlying
     * player.
     */
    private void setStreamType(Context Context, int newStreamType) {
        if (streamType == newStreamType)
            return;
        streamType = newStreamType;
        if (Context instanceof Activity) {
            Activity activity = (Activity) Context;
            activity.setVolumeControlStream(streamType);
        }
        boostVolume();
        if (player != null && player.streamType != streamType) {
            player.streamType = streamType;
            if (player.player != null) {
                player.player.setStreamType(streamType);
            }
            ;
        }
    }

    /**
     * A missing file returns after the stream type and volume-key stream have already changed, but
     * before any player state is touched.
     */
    public void play(Context Context, final String voiceId, final File file, int streamType) {
        this.streamType = streamType;
        if (Context instanceof Activity) {
            Activity activity = (Activity) Context;
            activity.setVolumeControlStream(this.streamType);
        }

        if (!file.exists()) {
            return;
        }
        if (this.player != null) {
            // When a playback is already running, the new player is created only inside the
            // listener, after onFinished has broadcast the old playback's end and nulled the
            // fields.
            this.player.startPlayback(new SpeexPlayer.PlaybackListener() {
                @Override
                public void onFinished(boolean completed) {
                    VoicePlaybackManager.this.onFinished(completed);

                    VoicePlaybackManager.this.voiceId = voiceId;
                    VoicePlaybackManager.this.player = new SpeexPlaybackManager(file.getAbsolutePath(), VoicePlaybackManager.this.streamType);
                    player.setListener(VoicePlaybackManager.this);
                    boostVolume();
                    player.startThread();
                    acquireWakeLock();
                }
            });
        } else {
            this.voiceId = voiceId;
            this.player = new SpeexPlaybackManager(file.getAbsolutePath(), streamType);
            player.setListener(VoicePlaybackManager.this);
            boostVolume();
            player.startThread();
            acquireWakeLock();
        }
    }

    @Override
    public void onFinished(boolean completed) {
        // The wake lock is released on every finish, even when no player is set.
        releaseWakeLock();
        if (completed) {
            SoundAlert.getInstance().play(context, SoundAlert.SoundEvent.VOICE_PLAY_END);
        }

        // Without a player nothing is broadcast.
        if (player == null)
            return;

        Intent intent = new Intent(
                BroadcastActions.voicePlayStopped());

        Bundle data = new Bundle();
        data.putString(BroadcastActions.voicePlayFileName(), player.path);
        data.putString(BroadcastActions.voicePlayUuid(), voiceId);
        data.putBoolean(BroadcastActions.voicePlayComplete(), completed);

        intent.putExtras(data);

        // 需要先清空变量，因为，如果有监听者立即启动了另一个播放任务，需要保证此时没有当前正在播放的任务
        voiceId = null;
        player = null;

        context.sendBroadcast(intent);
    }

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Creates and acquires the lock only when none is held, so repeated plays share a single lock;
     * PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while the proximity sensor is covered.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "VoicePlay");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Nulling the field lets the next acquireWakeLock create a fresh lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private static void noop() {
    }

}
