package com.dalvinor.momentslibrary.moments.store;

import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Saves a moment read from the server, adding its row or updating the one it has.
 */
final class InsertMomentTask extends MomentWriteTask {
    InsertMomentTask(MomentsDatabase database, Moment moment) {
        super(database, moment);
    }

    @Override
    final void write(SQLiteDatabase db) {
        save(db, moment);
    }
}
