/*
 * Reads a batch of comment rows whose syncState is 0 on a background thread and hands them to a
 * CommentListCallback on the main thread. doInBackground runs loadUnsynced under the database's
 * shared read lock, and onPostExecute passes the resulting list to deliver, which calls the
 * callback. The constructor fixes the batch size at 10.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Comment2;

import java.util.ArrayList;
import java.util.List;

public final class CacheFlushTask extends AsyncTask {
    final CommentDatabase database;
    final int limit;
    final com.dalvinor.momentslibrary.moments.store.CommentCallbacks.CommentListCallback callback;

    public CacheFlushTask(CommentDatabase commentDatabase, com.dalvinor.momentslibrary.moments.store.CommentCallbacks.CommentListCallback commentListCallback) {
        super();
        this.database = commentDatabase;
        // Fixed batch size, appended to the SQL text as the LIMIT clause.
        this.limit = 10;
        this.callback = commentListCallback;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return loadUnsynced();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        deliver((List) obj);
    }

    // Loads comments not yet synced (syncState = 0)
    private List<Comment2> loadUnsynced() {
        List<Comment2> arrayList = new ArrayList<>();
        // With limit 10 this ends in "LIMIT 10", so rows past the tenth match are left for a later
        // run.
        String str = "SELECT * FROM comments WHERE syncState = 0 LIMIT " + this.limit;
        SQLiteDatabase readableDatabase = this.database.getReadableDatabase();
        this.database.readLock.lock();
        Cursor rawQuery = null;
        try {
            try {
                rawQuery = readableDatabase.rawQuery(str, null);
                while (rawQuery.moveToNext()) {
                    try {
                        // Inserting at index 0 reverses cursor order, so the last row read ends up
                        // first; a row that fails to convert is skipped and the loop goes on.
                        arrayList.add(0, CommentDatabase.commentFromCursor(rawQuery));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            // Released in finally so a failed query never leaves the read lock held; the list
            // returned then holds only the rows read before the failure.
            this.database.readLock.unlock();
        }
        return arrayList;
    }

    private void deliver(List<Comment2> list) {
        this.callback.onCommentsLoaded(list);
    }

}
