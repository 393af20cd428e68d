package com.dalvinor.momentslibrary.moments.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Hides the row of a moment the user deleted until the server confirms it; syncMoments sends the
 * removal again while it waits.
 */
final class MarkDeletedTask extends MomentWriteTask {
    MarkDeletedTask(MomentsDatabase database, Moment moment) {
        super(database, moment);
    }

    @Override
    final void write(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("isDeleted", 1);
        values.put("syncState", 0);
        update(db, values);
    }
}
