package com.dalvinor.momentslibrary.moments.store;

import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Drops the row of a moment that never reached the server and is given up.
 */
final class PurgeMomentTask extends MomentWriteTask {
    PurgeMomentTask(MomentsDatabase database, Moment moment) {
        super(database, moment);
    }

    @Override
    final void write(SQLiteDatabase db) {
        delete(db);
    }
}
