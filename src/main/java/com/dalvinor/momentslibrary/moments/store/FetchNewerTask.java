/*
 * Loads up to ten non-deleted moments whose row Id exceeds afterId, optionally limited to one tag,
 * on a background thread and hands them to the callback on the main thread. query runs under the
 * database's shared read lock and picks the instr or LIKE tag form from the database's shared
 * rawQueryEnabled flag.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.ArrayList;
import java.util.List;

public final class FetchNewerTask extends AsyncTask {
    final MomentsDatabase database;
    final long afterId;
    final int pageSize;
    final long tagId;
    final String place;
    final MomentsCallbacks.TimelineCallback callback;

    public FetchNewerTask(MomentsDatabase database, long afterId, long tagId, String place, MomentsCallbacks.TimelineCallback callback) {
        super();
        this.database = database;
        this.afterId = afterId;
        this.pageSize = 10;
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
        List<Moment> list = new ArrayList<Moment>();
        String sql = "SELECT * FROM " + "moments" + " WHERE " + "isDeleted != 1" + " AND Id" + " > " + this.afterId;
        // Rows come newest cursorId first and each is inserted at index 0, so the list ends
        // ascending: cursorIds read as 30, 20, 10 give [10, 20, 30].
        String orderClause = " ORDER BY " + "cursorId" + " DESC LIMIT " + this.pageSize;
        this.database.readLock.lock();
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = this.database.getReadableDatabase();
            String exactClause = "";
            String likeClause = "";
            try {
                // A tagId of zero or below leaves both clauses empty, so no tag filter is applied.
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
                    list.add(0, MomentsDatabase.readMoment(place, cursor));
                } catch (Exception e) {
                    e.printStackTrace();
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
