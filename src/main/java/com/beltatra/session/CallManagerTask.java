package com.beltatra.session;

import com.beltatra.data.MessageStore;
import com.beltatra.model.Message2;

import java.util.List;

/**
 * Receives the call message reloaded after a sync saved its status, and lets the call manager act
 * on that status (a hangup or busy ends the current call).
 */
public final class CallManagerTask implements MessageStore.MessageListener {
    private final CallManager callManager;

    public CallManagerTask(CallManager callManager) {
        this.callManager = callManager;
    }

    @Override
    public void onNewMessages(List<Message2> messages) {
        for (Message2 message : messages)
            callManager.processStatus(message.messageId, message.extraJson);
    }
}
