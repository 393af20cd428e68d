package com.dalvinor.momentslibrary.moments.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Marks the row of a moment to be sent to the server again by syncMoments.
 */
final class UploadMomentTask extends MomentWriteTask {
    UploadMomentTask(MomentsDatabase database, Moment moment) {
        super(database, moment);
    }

    @Override
    final void write(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("syncState", 0);
        update(db, values);
    }
}
