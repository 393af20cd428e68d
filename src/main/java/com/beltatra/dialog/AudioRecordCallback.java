/*
 * Passes AudioRecorder events into AddAudioDialog's shared fields and UI. It clears the amplitude
 * history and vibrates on start, publishes elapsed time and a rising peak level, and shows a toast
 * for a failed or silent recording. After each state change it refreshes the dialog's buttons.
 */
package com.beltatra.dialog;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

import com.beltatra.audio.AudioRecorder;
import com.beltatra.banbi.R;

/**
 * 录音过程的回调
 */
final class AudioRecordCallback implements AudioRecorder.RecordListener {
    private final AddAudioDialog dialog;


    AudioRecordCallback(AddAudioDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public void onStart() {
        dialog.amplitudes.clear();
        dialog.refreshButtons();
        ((Vibrator) dialog.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
    }


    @Override
    public void onEncodeDone() {
        dialog.refreshButtons();
    }


    @Override
    public void onLevel(float level, long duration) {
        // Elapsed time is stored on every call. The level is only ever raised here, capped at
        // 10000. The dialog's timer lowers it by 1000 per tick, so the HUD shows a falling peak.
        dialog.durationMs = (int) duration;

        if (level > dialog.level) {
            dialog.level = level;
            if (dialog.level > 10000) {
                dialog.level = 10000;
            }

            dialog.updateHud(level);
        }
    }


    @Override
    public void onFailed() {
        Toast.makeText(dialog.context, R.string.string_has_no_record_audio_permission, Toast.LENGTH_LONG).show();
        dialog.refreshButtons();
    }


    @Override
    public void onSilent() {
        Toast.makeText(dialog.context, R.string.string_record_audio_get_nothing, Toast.LENGTH_LONG).show();
        dialog.refreshButtons();
    }
}
