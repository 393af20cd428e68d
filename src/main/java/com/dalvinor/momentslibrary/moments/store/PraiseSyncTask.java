package com.dalvinor.momentslibrary.moments.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads up to limit rows that are still marked for upload and hands them to the callback on the UI
 * thread.
 */
public final class PraiseSyncTask extends AsyncTask<Object, Object, List<PraiseInfo>> {
    final PraiseApi.UnsyncedPraisesCallback callback;
    final PraiseDatabaseHelper helper;
    final int limit = 10;

    public PraiseSyncTask(PraiseDatabaseHelper helper, PraiseApi.UnsyncedPraisesCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override // android.os.AsyncTask
    protected final List<PraiseInfo> doInBackground(Object[] params) {
        ArrayList arrayList = new ArrayList();
        // limit is 10, so each run picks up at most ten pending praises. Any remainder waits for a
        // later run.
        String sql = "SELECT * FROM praises WHERE syncState = 1 LIMIT " + this.limit;
        SQLiteDatabase db = this.helper.getReadableDatabase();
        this.helper.readLock.lock();
        Cursor c = null;
        try {
            try {
                c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    try {
                        // Inserting at index 0 puts the rows in the reverse of the cursor order.
                        // No ORDER BY is given, so that order is whatever SQLite returns.
                        arrayList.add(0, PraiseDatabaseHelper.readPraise(c));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        } finally {
            this.helper.readLock.unlock();
        }
        // Never null. On a query failure the list holds whatever was read before the exception,
        // possibly nothing.
        return arrayList;
    }

    @Override // android.os.AsyncTask
    protected final void onPostExecute(List<PraiseInfo> praiseInfos) {
        // callback must be non-null here; there is no check.
        this.callback.onLoaded(praiseInfos);
    }
}
