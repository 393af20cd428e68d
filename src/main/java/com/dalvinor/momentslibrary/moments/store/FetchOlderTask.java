/*
 * Loads the page of up to ten non-deleted moments just below beforeId by row Id, optionally
 * limited to one tag, on a background thread and hands them oldest first to the callback on the
 * main thread. query shares the read lock, the tag clauses and the rawQueryEnabled fallback with
 * the other MomentsDatabase readers.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.ArrayList;
import java.util.List;

final class FetchOlderTask extends AsyncTask {
    final int pageSize;
    final MomentsDatabase database;
    final long beforeId;
    final String place;
    final long tagId;
    final MomentsCallbacks.TimelineCallback callback;

    FetchOlderTask(MomentsDatabase database, long beforeId, long tagId, String place, MomentsCallbacks.TimelineCallback callback) {
        super();
        this.database = database;
        this.pageSize = 10;
        this.beforeId = beforeId;
        this.tagId = tagId;
        this.place = place;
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
        List<Moment> list = new ArrayList<Moment>(this.pageSize);
        String sql = "SELECT * FROM " + "moments" + " WHERE " + "isDeleted != 1" + " AND Id" + " < " + this.beforeId;
        // Unlike the newer page, this orders by Id; rows are read from the highest Id down and
        // each goes to index 0, so beforeId 50 yields Ids 40 through 49 in ascending order when
        // all of them exist and are live.
        String orderClause = " ORDER BY " + "Id" + " DESC LIMIT " + this.pageSize;
        this.database.readLock.lock();
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = this.database.getReadableDatabase();
            String likeClause = "";
            // Both clauses stay empty when tagId is zero or below, giving an untagged query.
            String exactClause = likeClause;
            try {
                if (this.tagId > 0L) {
                    exactClause = MomentsDatabase.tagExactClause(this.tagId);
                    likeClause = MomentsDatabase.tagLikeClause(this.tagId);
                }
                if(this.database.rawQueryEnabled){
                    cursor = readableDatabase.rawQuery(sql + exactClause + orderClause, null);
                }
            }catch (SQLiteException sqle){
                sqle.printStackTrace();
                this.database.rawQueryEnabled = false;
            }
            if(!this.database.rawQueryEnabled){
                cursor = readableDatabase.rawQuery(sql + likeClause + orderClause, null);
            }

            while (cursor.moveToNext()) {
                try {
                    list.add(0, MomentsDatabase.readMoment(this.place, cursor));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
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
