package com.dalvinor.momentslibrary.moments.store;

import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Saves a moment the status sync refreshed, as the server sent it, into the row it has. A moment
 * without a row is left to the page that brings it (PublishMomentsTask adds rows in cursor order).
 */
final class InsertMomentTask extends MomentWriteTask {
    InsertMomentTask(MomentsDatabase database, Moment moment) {
        super(database, moment);
    }

    @Override
    final void write(SQLiteDatabase db) {
        update(db, serverRowOf(moment));
    }
}
