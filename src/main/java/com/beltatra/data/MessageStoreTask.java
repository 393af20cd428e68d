package com.beltatra.data;

import com.beltatra.model.Message2;

/**
 * Loads every stored message of one content type whose history is not cleared, newest first, and
 * hands the list to the listener on the main thread.
 */
public final class MessageStoreTask implements Runnable {
    private final MessageStore store;
    private final Message2.MessageType type;
    private final MessageDatabase database;
    private final MessageStore.MessageListener listener;

    public MessageStoreTask(MessageStore store, Message2.MessageType type, MessageDatabase database,
                            MessageStore.MessageListener listener) {
        this.store = store;
        this.type = type;
        this.database = database;
        this.listener = listener;
    }

    @Override
    public void run() {
        store.postMessages(listener, MessageStore.readMessages(database,
                "SELECT * FROM message WHERE messageType = ? AND isDeleted = 0 ORDER BY time DESC, id DESC",
                String.valueOf(type.value())));
    }
}
