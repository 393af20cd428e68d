package com.dalvinor.momentslibrary.moments.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Rewrites the row of a moment the server has just taken, with the ids it gave, and marks it
 * synced so syncMoments does not send it again.
 */
final class UpdateMomentTask extends MomentWriteTask {
    UpdateMomentTask(MomentsDatabase database, Moment moment) {
        super(database, moment);
    }

    @Override
    final void write(SQLiteDatabase db) {
        ContentValues values = rowOf(moment);
        values.put("syncState", -1);
        update(db, values);
    }
}
