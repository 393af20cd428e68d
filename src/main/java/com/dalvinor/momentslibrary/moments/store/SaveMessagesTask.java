/*
 * Writes a batch of alert messages to a MessageDatabase on a background thread and reports through
 * a MessageResultCallback on the main thread. It sorts the batch by ascending cursor id and drops
 * messages whose moment MomentsManager does not know. Each cancel-praise message becomes a delete
 * of that moment's stored praise rows, and the remaining messages are upserted by cursor id. The
 * whole batch runs under the database's write lock, and success means at least one row was
 * replaced.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.AlertMessage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class SaveMessagesTask extends AsyncTask<Object, Object, Object> {
    final MessageDatabase messageDatabase;
    final List messages;
    final com.dalvinor.momentslibrary.moments.store.Callbacks.MessageResultCallback callback;

    SaveMessagesTask(MessageDatabase messageDatabase, List list, com.dalvinor.momentslibrary.moments.store.Callbacks.MessageResultCallback messageResultCallback) {
        super();
        this.messageDatabase = messageDatabase;
        this.messages = list;
        this.callback = messageResultCallback;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        boolean z = false;
        // The write lock is taken first, so readers holding the read lock never see a half-written
        // batch.
        this.messageDatabase.writeLock.lock();
        SQLiteDatabase writableDatabase = this.messageDatabase.getWritableDatabase();
        StringBuilder stringBuilder;
        try {
            // Sorts the caller's list in place; in cursor order, a praise with id 10 is stored
            // before a cancel with id 11 deletes it.
            Collections.sort(this.messages, new MessageComparator(this));
            Iterator it = this.messages.iterator();
            while (it.hasNext()) {
                AlertMessage message = (AlertMessage) it.next();
                // Attaches the moment to the message object itself; messages without one are not
                // written.
                message.moment = MomentsManager.getInstance().getMomentById(message.momentId);
                if (message.moment != null) {
                    // A cancel-praise message is never stored itself and does not count toward
                    // success.
                    if (message.type == AlertMessage.MessageType.CANCEL_PRAISE) {
                        // A cancelled praise removes the stored praise message of that moment
                        writableDatabase.delete("messages", "momentID = ? AND type = ? ", new String[]{String.valueOf(message.momentId), String.valueOf(AlertMessage.MessageType.PRAISE.value())});
                    } else {

                        try {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("cursorID", Long.valueOf(message.cursorId));
                            contentValues.put("momentID", Long.valueOf(message.momentId));
                            contentValues.put("type", Integer.valueOf(message.type.value()));
                            contentValues.put("originalContent", message.originalContent);
                            // Inserts a new row, or overwrites the row with the same cursorID.
                            long replace = writableDatabase.replace("messages", null, contentValues);
                            stringBuilder = new StringBuilder("saveAlertMessage momentId = ");
                            stringBuilder.append(message.momentId).append(" result = ").append(replace);
                            // Set after any single replace completes, so one stored message makes
                            // the whole batch report success.
                            z = true;
                        } catch (Exception e) {
                            StringBuilder stringBuilder2 = new StringBuilder("saveAlertMessage momentId = ");
                            stringBuilder2.append(message.momentId).append(" fail = ").append(e.toString());
                            // A failing message is logged and the loop moves on to the next one.
                            e.printStackTrace();
                        }
                    }
                }
            }
        } finally {
            this.messageDatabase.writeLock.unlock();
        }
        // null signals success to onPostExecute; a batch holding only cancels or unknown moments
        // returns false.
        if (z) {
            return null;
        }
        return Boolean.valueOf(false);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        if (this.callback != null) {
            // The callback gets true only when at least one message was replaced.
            this.callback.onResult(obj == null);
        }
    }
}
