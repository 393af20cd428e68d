package com.dalvinor.momentslibrary.moments.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Hides the row of a moment the server has already removed; nothing is left to send.
 */
final class RemoveMomentTask extends MomentWriteTask {
    RemoveMomentTask(MomentsDatabase database, Moment moment) {
        super(database, moment);
    }

    @Override
    final void write(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("isDeleted", 1);
        values.put("syncState", -1);
        update(db, values);
    }
}
