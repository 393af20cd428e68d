package com.dalvinor.momentslibrary.moments.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Writes the row of one moment on a background thread under the database's write lock; each
 * subclass says what it writes. In syncState, 0 marks a row still to be sent to the server and -1
 * one the server has (MomentsDatabase.fillMoment).
 */
abstract class MomentWriteTask extends AsyncTask<Object, Object, Object> {
    final MomentsDatabase database;
    final Moment moment;

    MomentWriteTask(MomentsDatabase database, Moment moment) {
        this.database = database;
        this.moment = moment;
    }

    abstract void write(SQLiteDatabase db);

    @Override
    protected final Object doInBackground(Object[] params) {
        this.database.writeLock.lock();
        try {
            write(this.database.getWritableDatabase());
        } catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        } finally {
            this.database.writeLock.unlock();
        }
        return null;
    }

    final int update(SQLiteDatabase db, ContentValues values) {
        return db.update("moments", values, "uuid = ?", new String[]{String.valueOf(moment.uniqueId)});
    }

    final void delete(SQLiteDatabase db) {
        db.delete("moments", "uuid = ?", new String[]{String.valueOf(moment.uniqueId)});
    }

    /**
     * Every column the moment's fields fill, in the column names fillMoment reads back.
     */
    static ContentValues rowOf(Moment moment) {
        ContentValues values = new ContentValues();
        values.put("uuid", moment.uniqueId);
        values.put("cursorId", moment.cursorId);
        values.put("momentId", moment.newsId);
        values.put("writerId", moment.user == null ? null : moment.user.openId);
        if (moment.createTime != null) {
            values.put("publishDate", moment.createTime.getTime());
        }
        values.put("moment", moment.toJsonString());
        values.put("tags", moment.encodeTagIds());
        values.put("ver", moment.position);
        values.put("praiseVer", moment.sequence);
        values.put("praiseCount", moment.delay);
        values.put("commentVer", moment.offset);
        values.put("commentCount", moment.size);
        values.put("contentVer", moment.version);
        return values;
    }

    /**
     * The row of a moment as the server sent it, synced; a moment the server reports removed
     * (dirty) is kept as deleted.
     */
    static ContentValues serverRowOf(Moment moment) {
        ContentValues values = rowOf(moment);
        values.put("isDeleted", moment.dirty ? 1 : 0);
        values.put("syncState", -1);
        return values;
    }

    /**
     * Stores a moment as the server sent it: the row of the same uuid is updated in place, so it
     * keeps its Id and place in the paging order, or a new row is added.
     */
    static void save(SQLiteDatabase db, Moment moment) {
        ContentValues values = serverRowOf(moment);
        if (moment.uniqueId == null
                || db.update("moments", values, "uuid = ?", new String[]{moment.uniqueId}) == 0) {
            db.insert("moments", null, values);
        }
    }
}
