package com.beltatra.data;

import android.content.ContentValues;

import com.beltatra.model.Conversation;
import com.beltatra.model.Message2;
import com.beltatra.session.RecentMessageStore;

/**
 * Writes values (isRead) to the messages of one conversation up to a server id; whereArgs are the
 * kind, the conversation id and the last id. The conversation in the recent list then reads its
 * unread count from the store again: a sync marks only the messages before the first unread one.
 */
public final class MarkReadTask implements Runnable {
    private final MessageDatabase database;
    private final ContentValues values;
    private final String[] whereArgs;
    private final Message2.ChatKind kind;
    private final long contactId;

    public MarkReadTask(MessageStore store, MessageDatabase database, ContentValues values, String[] whereArgs,
                        Message2.ChatKind kind, long contactId) {
        this.database = database;
        this.values = values;
        this.whereArgs = whereArgs;
        this.kind = kind;
        this.contactId = contactId;
    }

    @Override
    public void run() {
        database.openWritableDatabase().update(MessageDatabase.MESSAGE_TABLE, values,
                "category = ? AND categoryID = ? AND messageID <= ?", whereArgs);
        RecentMessageStore recent = RecentMessageStore.getInstance();
        synchronized (recent.lock) {
            for (Conversation c : recent.messages) {
                if (c.getCategory() == kind && c.getCategoryID() == contactId) {
                    c.setUnreadCount(-1);
                    recent.dirty = true;
                }
            }
        }
    }
}
