package com.beltatra.data;

import com.beltatra.model.Message2;

/**
 * Loads the incoming call messages above maxId that have no call status yet, newest first, and
 * hands them to the listener on the main thread.
 */
public final class CallMessagesTask implements Runnable {
    private final MessageStore store;
    private final long maxId;
    private final MessageDatabase database;
    private final MessageStore.MessageListener listener;

    public CallMessagesTask(MessageStore store, long maxId, MessageDatabase database,
                            MessageStore.MessageListener listener) {
        this.store = store;
        this.maxId = maxId;
        this.database = database;
        this.listener = listener;
    }

    @Override
    public void run() {
        store.postMessages(listener, MessageStore.readMessages(database,
                "SELECT * FROM message WHERE messageType = ? AND isSender = 0 AND messageID > ?"
                        + " AND (status IS NULL OR status = '') ORDER BY messageID DESC",
                String.valueOf(Message2.MessageType.CALL.value()), String.valueOf(maxId)));
    }
}
