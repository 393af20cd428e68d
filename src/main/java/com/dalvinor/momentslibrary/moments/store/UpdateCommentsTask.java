/*
 * Writes a moment's comment fields into its stored row: moment.offset goes into commentVer and
 * moment.size into commentCount, and the inherited update from MomentWriteTask performs the write.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Stores the comment version and count of a moment.
 */
final class UpdateCommentsTask extends MomentWriteTask {
    UpdateCommentsTask(MomentsDatabase database, Moment moment) {
        super(database, moment);
    }

    @Override
    final void write(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("commentVer", moment.offset);
        values.put("commentCount", moment.size);
        update(db, values);
    }
}
