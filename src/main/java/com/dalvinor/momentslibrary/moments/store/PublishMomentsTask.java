package com.dalvinor.momentslibrary.moments.store;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Saves a page of moments from the server in one transaction, oldest cursor first, so new rows
 * get Ids in cursor order for the paging queries. The callback gets the outcome on the main
 * thread.
 */
final class PublishMomentsTask extends AsyncTask<Object, Object, Object> {
    final MomentsDatabase database;
    final List<Moment> moments;
    final MomentsCallbacks.ResultCallback callback;

    PublishMomentsTask(MomentsDatabase database, List<Moment> moments, MomentsCallbacks.ResultCallback callback) {
        this.database = database;
        this.moments = moments;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        List<Moment> sorted = new ArrayList<Moment>(this.moments);
        Collections.sort(sorted, new CursorIdComparator(this));
        this.database.writeLock.lock();
        try {
            SQLiteDatabase db = this.database.getWritableDatabase();
            db.beginTransaction();
            try {
                for (Moment moment : sorted) {
                    MomentWriteTask.save(db, moment);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        } finally {
            this.database.writeLock.unlock();
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (this.callback != null) {
            this.callback.onResult(result == null);
        }
    }
}
