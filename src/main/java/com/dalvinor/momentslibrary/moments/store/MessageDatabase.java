/*
 * Stores alert messages for one user in an SQLite file named from the MD5 of the lower-cased user
 * id, keyed by the message's cursor id. Each row keeps the message's JSON text in originalContent,
 * and reads rebuild an AlertMessage from that JSON alone. Queries here take the read lock,
 * SaveMessagesTask takes writeLock for its inserts and deletes, and MomentMessageManager takes
 * readLock around its own query. The largest stored cursor id is what MomentMessageManager sends
 * when it asks the server for messages.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.dalvinor.momentslibrary.moments.model.AlertMessage;
import com.dalvinor.momentslibrary.utils.Md5Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class MessageDatabase extends SQLiteOpenHelper {
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Public so code outside the class can hold the same read lock around its own queries.
     */
    public final Lock readLock = rwLock.readLock();
    final Lock writeLock = rwLock.writeLock();
    /**
     * MomentMessageManager compares this with its current user to decide whether to reopen the
     * database.
     */
    String userId;

    private String getUserId() {
        return this.userId;
    }

    public MessageDatabase(Context context, String str) {
        // Ids that differ only in case map to the same file; a null id throws here.
        super(context, Md5Utils.md5(str.toLowerCase()) + "_messages.db", null, 1);
        try {
            // Opens the file once to turn on write-ahead logging, so reads are not blocked by a
            // write in progress; a failure is only logged.
            SQLiteDatabase openOrCreateDatabase = context.openOrCreateDatabase(Md5Utils.md5(str.toLowerCase()) + "_messages.db", 0, null);
            openOrCreateDatabase.enableWriteAheadLogging();
            openOrCreateDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.userId = str;
    }

    @Override
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
        // cursorID is the primary key, so a message saved twice replaces the earlier copy.
        sQLiteDatabase.execSQL("CREATE TABLE messages ( cursorID bigint primary key, momentID bigint, type integer, originalContent text  );");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
    }

    private void saveMessages(List<AlertMessage> list, com.dalvinor.momentslibrary.moments.store.Callbacks.MessageResultCallback messageResultCallback) {
        // Saves on a background task; the callback receives true only if at least one row was
        // written.
        new SaveMessagesTask(this, list, messageResultCallback).execute(new Object[0]);
    }


    public static AlertMessage messageFromCursor(Cursor cursor) {
        // Only originalContent is read; the other columns serve queries and deletes, and the model
        // comes wholly from the stored JSON. Callers catch any exception thrown here and treat
        // that row as unreadable.
        return new AlertMessage(JSON.parseObject(cursor.getString(cursor.getColumnIndex("originalContent"))));
    }


    private void queryMessagesAfter(long j, com.dalvinor.momentslibrary.moments.store.Callbacks.MessageListCallback messageListCallback) {
        // j is appended as text; for example, 120 selects every message with a larger cursor id,
        // newest first.
        String str = "SELECT * FROM messages WHERE cursorID > " + j + " ORDER BY cursorID DESC ";
        this.readLock.lock();
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            Cursor cursor = null;
            try {

                cursor = readableDatabase.rawQuery(str, null);
                List<AlertMessage> arrayList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    try {
                        AlertMessage messageFromCursor = messageFromCursor(cursor);
                        // Messages whose moment is not known locally are skipped
                        messageFromCursor.moment = MomentsManager.getInstance().getMomentById(messageFromCursor.momentId);
                        if (messageFromCursor.moment != null) {
                            arrayList.add(messageFromCursor);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The callback runs on the calling thread while the read lock is still held and
                // before the cursor closes.
                if (messageListCallback != null) {
                    messageListCallback.onMessagesLoaded(arrayList);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            this.readLock.unlock();
        }
    }



    public final AlertMessage getLatestMessage() {
        this.readLock.lock();
        AlertMessage message;
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            Cursor cursor = null;

            try {
                // Only the newest row is read; if it cannot be parsed, the method falls through to
                // null instead of trying an older row.
                cursor = readableDatabase.rawQuery("SELECT * FROM messages ORDER BY cursorID DESC LIMIT 1", null);
                if (cursor.moveToNext()) {
                    try {
                        message = messageFromCursor(cursor);
                        return message;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            this.readLock.unlock();
        }
        // Also reached when the table is empty.
        return null;
    }



    public final int countMessagesAfter(long j) {
        // Counts rows with a cursor id strictly greater than j; for example, stored ids 5, 8 and
        // 12 with j = 8 give 1.
        String str = "SELECT Count(cursorID) FROM messages WHERE cursorID > " + j;
        this.readLock.lock();
        int i;
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = readableDatabase.rawQuery(str, null);
                if (cursor.moveToNext()) {
                    try {
                        i = cursor.getInt(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A read failure gives 0, the same as no rows.
                        i = 0;
                    }
                } else {
                    i = 0;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            this.readLock.unlock();
        }
        return i;
    }

    public final long getMaxCursorId() {
        this.readLock.lock();
        long j;
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            Cursor cursor = null;
            try {
                // An empty table and a failed read both give 0.
                cursor = readableDatabase.rawQuery("SELECT cursorID FROM messages ORDER BY cursorID DESC LIMIT 1", null);
                if (cursor.moveToNext()) {
                    try {
                        j = cursor.getLong(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        j = 0L;
                    }
                } else {
                    j = 0L;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            this.readLock.unlock();
        }
        return j;
    }
}
