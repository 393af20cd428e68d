/*
 * Collects, on a background thread, up to ten moments marked deleted but still at syncState 0 and
 * hands them to the callback on the main thread. The rows are read under the database's shared
 * read lock and each becomes a Moment with no place set.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.ArrayList;
import java.util.List;

final class FetchUnsyncedDeletedTask extends AsyncTask {
    final int pageSize;
    final MomentsDatabase database;
    final MomentsCallbacks.TimelineCallback callback;

    FetchUnsyncedDeletedTask(MomentsDatabase database, MomentsCallbacks.TimelineCallback callback) {
        super();
        this.database = database;
        this.pageSize = 10;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return this.query();
    }

    @Override
    protected final void onPostExecute(Object objects) {
        this.deliver(((List)objects));
    }

    private List<Moment> query() {
        List<Moment> list = new ArrayList<Moment>();
        // SQL returns the newest cursorIds first; inserting each at index 0 returns the list in
        // ascending cursorId order.
        String sql = "SELECT * FROM " + "moments" + " WHERE " + "isDeleted = 1 AND syncState = 0" + " ORDER BY " + "cursorId" + " DESC LIMIT " + this.pageSize;
        this.database.readLock.lock();
        try {
            SQLiteDatabase readableDatabase = this.database.getReadableDatabase();
            Cursor cursor = null;
            // The inner finally closes the cursor before the outer finally releases the read lock.
            try {
                cursor = readableDatabase.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    try {
                        Moment newsInfo = MomentsDatabase.readMoment(null, cursor);
                        list.add(0, newsInfo);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            this.database.readLock.unlock();
        }

        return list;
    }

    private void deliver(List<Moment> list) {
        this.callback.onLoaded(list);
    }
}
