package com.dalvinor.momentslibrary.moments.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Marks the row of a moment as taken by the server.
 */
final class MarkSyncedTask extends MomentWriteTask {
    MarkSyncedTask(MomentsDatabase database, Moment moment) {
        super(database, moment);
    }

    @Override
    final void write(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("syncState", -1);
        update(db, values);
    }
}
