package com.dalvinor.momentslibrary.moments.store;

import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Drops the row of a moment the server has removed.
 */
final class DeleteMomentTask extends MomentWriteTask {
    DeleteMomentTask(MomentsDatabase database, Moment moment) {
        super(database, moment);
    }

    @Override
    final void write(SQLiteDatabase db) {
        delete(db);
    }
}
