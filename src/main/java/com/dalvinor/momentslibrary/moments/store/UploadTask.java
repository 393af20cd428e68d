/*
 * Inserts one moment as a new live, unsynced row on a background thread while holding the
 * database's write lock, then reports the outcome to an optional callback on the main thread.
 * doInBackground signals success by returning null and failure by returning Boolean false, and
 * onPostExecute turns that into a boolean.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

public final class UploadTask extends AsyncTask<Object, Object, Object> {
    final MomentsDatabase database;
    final Moment moment;
    final MomentsCallbacks.ResultCallback callback;

    public UploadTask(MomentsDatabase database, Moment moment, MomentsCallbacks.ResultCallback callback) {
        super();
        this.database = database;
        this.moment = moment;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The write lock keeps every query task that takes the read lock out until the insert
        // ends; the finally releases it on both success and failure.
        this.database.writeLock.lock();
        SQLiteDatabase writableDatabase = this.database.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("uuid", this.moment.uniqueId);
            contentValues.put("cursorId", this.moment.cursorId);
            contentValues.put("momentId", this.moment.newsId);
            contentValues.put("writerId", this.moment.user.openId);
            contentValues.put("publishDate", this.moment.createTime.getTime());
            contentValues.put("moment", this.moment.toJsonString());
            // tags is the column the tag clauses in MomentsDatabase search.
            contentValues.put("tags", this.moment.encodeTagIds());
            contentValues.put("isDeleted", 0);
            // syncState 0 is the state FetchUnsyncedTask selects, so the new row is later listed
            // as unsynced.
            contentValues.put("syncState", 0);
            // On a constraint failure such as a duplicate uuid, insert returns -1 instead of
            // throwing, so that result is reported as a failure.
            long l = writableDatabase.insert("moments", null, contentValues);
            new StringBuilder("publishMoment result = ").append(l);
            if (l == -1) {
                return new Boolean(false);
            }
        } catch (Exception e) {
            new StringBuilder("publishMoment fail = ").append(e.toString());
            e.printStackTrace();
            return new Boolean(false);
        } finally {
            this.database.writeLock.unlock();
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Object ret) {
        if (this.callback != null) {
            // A null result means the insert went through; any Boolean result means failure.
            this.callback.onResult(ret == null ? true : false);
        }
    }
}
