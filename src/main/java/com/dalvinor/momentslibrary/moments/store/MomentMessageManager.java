/*
 * Holds the message database for the current user and is the entry point for fetching and reading
 * alert messages. getMessageDatabase opens a MessageDatabase on first use and replaces it whenever
 * userId differs from the id the open helper was built with, so context and userId must be set
 * before it is called. pullNewMessages sends the local max cursor id to "/news/get_messages" and
 * leaves the reply to MessageFetchCallback, which saves the new messages.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.AlertMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MomentMessageManager {
    /**
     * Created on the first call to getInstance and kept for the life of the process.
     */
    private static MomentMessageManager instance;
    public Context context;
    private MessageDatabase messageDatabase;

    private void pullNewMessages() {
        HashMap hashMap = new HashMap(2);
        // Sends the highest stored cursor id, 0 for an empty store, so the request tells the
        // server the newest message already held.
        hashMap.put("max_cursor_id", Long.valueOf(getMessageDatabase().getMaxCursorId()));
        ApiHelper.getInstance().request(false, "/news/get_messages", hashMap, new MessageFetchCallback(this));
    }


    /**
     * Guards only the check-and-replace of messageDatabase; queries use the database's own
     * read-write lock.
     */
    private Object dbLock = new Object();
    public String userId;


    public static MomentMessageManager getInstance() {
        if (instance == null) {
            instance = new MomentMessageManager();
        }
        return instance;
    }

    // Reopens the database when the current user has changed
    public final MessageDatabase getMessageDatabase() {
        synchronized (dbLock) {
            // Compared with the open helper's own userId, so switching users closes the old file
            // before opening the new one; a null userId fails in the MessageDatabase constructor.
            if (messageDatabase == null || !messageDatabase.userId.equals(userId)) {
                if (messageDatabase != null) {
                    messageDatabase.close();
                }
                messageDatabase = new MessageDatabase(context, userId);
            }
        }
        return messageDatabase;
    }


    private void setContext(Context context) {
        this.context = context;
    }


    private String getUserId() {
        return this.userId;
    }

    private void setUserId(String str) {
        // Only assigns when the id changes; the database itself switches on the next
        // getMessageDatabase call.
        if (this.userId == null || !this.userId.equals(str)) {
            this.userId = str;
        }
    }

    private void queryMessagesAfter(long j, com.dalvinor.momentslibrary.moments.store.Callbacks.MessageListCallback messageListCallback) {
        MessageDatabase database = getMessageDatabase();
        // Same query as MessageDatabase.queryMessagesAfter, but run through whichever helper
        // belongs to the current user.
        String str = "SELECT * FROM messages WHERE cursorID > " + j + " ORDER BY cursorID DESC ";
        database.readLock.lock();
        try {
            SQLiteDatabase readableDatabase = database.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = readableDatabase.rawQuery(str, null);
                List<AlertMessage> arrayList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    try {
                        AlertMessage messageFromCursor = MessageDatabase.messageFromCursor(cursor);
                        // Messages whose moment is not loaded locally are dropped from the result.
                        messageFromCursor.moment = MomentsManager.getInstance().getMomentById(messageFromCursor.momentId);
                        if (messageFromCursor.moment != null) {
                            arrayList.add(messageFromCursor);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (messageListCallback != null) {
                    // Called while the read lock is held and the cursor is still open.
                    messageListCallback.onMessagesLoaded(arrayList);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            database.readLock.unlock();
        }
    }

    private int countNewMessages() {
        // Counts stored messages newer than the cursor kept in MomentsConfig.
        return getMessageDatabase().countMessagesAfter(MomentsConfig.getInstance().maxMessageCursor);
    }

    private long getLocalMaxCursorId() {
        // With no user set, no database is opened and 0 is returned.
        if (this.userId == null) {
            return 0;
        }
        return getMessageDatabase().getMaxCursorId();
    }

    private AlertMessage getLatestMessage() {
        return getMessageDatabase().getLatestMessage();
    }

}
