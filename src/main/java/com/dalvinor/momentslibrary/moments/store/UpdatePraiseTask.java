/*
 * Writes a moment's praise fields into its stored row: moment.sequence goes into praiseVer and
 * moment.delay into praiseCount, and the inherited update from MomentWriteTask performs the write.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Stores the praise version and count of a moment.
 */
final class UpdatePraiseTask extends MomentWriteTask {
    UpdatePraiseTask(MomentsDatabase database, Moment moment) {
        super(database, moment);
    }

    @Override
    final void write(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("praiseVer", moment.sequence);
        values.put("praiseCount", moment.delay);
        update(db, values);
    }
}
