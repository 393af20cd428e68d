/*
 * Collects, on a background thread, up to ten non-deleted moments still at syncState 0, the state
 * UploadTask writes, and passes them in ascending cursorId order to the callback on the main
 * thread.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.ArrayList;
import java.util.List;

final class FetchUnsyncedTask extends AsyncTask {
    final int pageSize;
    final MomentsDatabase database;
    final MomentsCallbacks.TimelineCallback callback;

    FetchUnsyncedTask(MomentsDatabase database, MomentsCallbacks.TimelineCallback callback){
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
        // The database is opened before the read lock is taken and outside the try, so an error
        // opening it is not caught in this method.
        SQLiteDatabase readableDatabase = this.database.getReadableDatabase();
        List<Moment> list = new ArrayList<Moment>();
        // SQL returns the newest ten first; inserting each at index 0 reverses them, so cursorIds
        // 9, 7, 3 come back as [3, 7, 9].
        String sql = "SELECT * FROM " + "moments" + " WHERE " + "isDeleted != 1 AND syncState = 0" + " ORDER BY " + "cursorId" + " DESC LIMIT " + this.pageSize;
        this.database.readLock.lock();
        Cursor cursor = null;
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
        } catch (Exception ex) {
            // a failed query returns the moments read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            this.database.readLock.unlock();
        }

        return list;
    }

    private void deliver(List<Moment> list) {
        this.callback.onLoaded(list);
    }
}
