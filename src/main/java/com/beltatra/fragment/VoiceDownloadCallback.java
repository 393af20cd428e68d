/*
 * Receives the outcome of a voice download started by playAudio. It acts only while its message is
 * still the fragment's playingMessage, compared by clientId ignoring case, so a download replaced
 * by a later request is ignored. On success the message plays. On failure a toast appears, state
 * -1 is reported and the playing fields are cleared.
 */
package com.beltatra.fragment;

import android.media.AudioManager;
import android.widget.Toast;

import com.beltatra.banbi.R;
import com.beltatra.model.Message2;

final class VoiceDownloadCallback implements Message2.PlayCallback {
    final WebViewBaseFragment.JsBridge bridge;
    final Message2 message;

    VoiceDownloadCallback(WebViewBaseFragment.JsBridge jsBridge, Message2 message) {
        super();
        this.bridge = jsBridge;
        this.message = message;
    }

    @Override
    public void onResult(boolean result) {
        if (bridge.fragment.playingMessage != null && message.clientId.equalsIgnoreCase(bridge.fragment.playingMessage.clientId)) {
            if (result) {
                message.playMessage(bridge.fragment.getActivity(), false, AudioManager.STREAM_MUSIC);
            } else {
                Toast.makeText(bridge.fragment.getActivity().getBaseContext(), bridge.fragment.getString(R.string.download_voice_file_fail), Toast.LENGTH_SHORT).show();
                WebViewBaseFragment.updateVoiceState(bridge.fragment, -1);
                bridge.fragment.playingMessage = null;
                bridge.fragment.playingFile = null;
            }
        }
    }
}
