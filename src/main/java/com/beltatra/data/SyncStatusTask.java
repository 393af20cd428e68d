package com.beltatra.data;

import com.beltatra.model.Message2;

/**
 * Reloads the call message with this server id after a sync has saved its status, and hands it
 * (an empty list when it is not stored) to the listener on the main thread.
 */
public final class SyncStatusTask implements Runnable {
    private final MessageStore store;
    private final long callMessageId;
    private final MessageDatabase database;
    private final MessageStore.MessageListener listener;

    public SyncStatusTask(MessageStore store, long callMessageId, MessageDatabase database,
                          MessageStore.MessageListener listener) {
        this.store = store;
        this.callMessageId = callMessageId;
        this.database = database;
        this.listener = listener;
    }

    @Override
    public void run() {
        store.postMessages(listener, MessageStore.readMessages(database,
                "SELECT * FROM message WHERE messageType = ? AND messageID = ?",
                String.valueOf(Message2.MessageType.CALL.value()), String.valueOf(callMessageId)));
    }
}
