package com.beltatra.data;

import android.content.ContentValues;

import com.beltatra.model.Message2;
import com.beltatra.session.RecentMessageStore;

/**
 * Clears the history of one conversation: its rows are marked deleted (they keep their server ids,
 * so a sync does not fetch them again), and the recent list drops its last message.
 */
public final class ClearHistoryTask implements Runnable {
    private final Message2.ChatKind kind;
    private final long categoryId;
    private final MessageDatabase database;

    public ClearHistoryTask(MessageStore store, Message2.ChatKind kind, long categoryId, MessageDatabase database) {
        this.kind = kind;
        this.categoryId = categoryId;
        this.database = database;
    }

    @Override
    public void run() {
        ContentValues values = new ContentValues();
        values.put(MessageDatabase.MESSAGE_FIELD_IS_DELETED, 1);
        database.openWritableDatabase().update(MessageDatabase.MESSAGE_TABLE, values, "category = ? AND categoryID = ?",
                new String[]{String.valueOf(kind.value()), String.valueOf(categoryId)});
        RecentMessageStore.getInstance().clearLastMessage(kind, categoryId);
    }
}
