/*
 * Owns a per-account SQLite file holding one moments table and is the entry point for reading and
 * writing it. Writes and paged reads are handed to AsyncTasks that receive this instance; the
 * fetch tasks and UploadTask take its readLock or writeLock, while the find, refresh,
 * hasOlderMoments and getLatestCursorId methods query on the caller's thread. Deleted rows stay
 * with isDeleted = 1, and every read here except the unsynced-deleted fetch filters them out.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.utils.Md5Utils;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class MomentsDatabase extends SQLiteOpenHelper {
    String accountName;
    /**
     * Starts true and is cleared by the first SQLiteException from an instr tag query; nothing
     * here sets it back, so later tag filters use LIKE.
     */
    boolean rawQueryEnabled = true;
    /**
     * A read-write lock lets query tasks run together, while a writer such as UploadTask waits for
     * them and blocks new reads until it finishes.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    final Lock readLock = rwLock.readLock();
    final Lock writeLock = rwLock.writeLock();
    public MomentsDatabase(Context context, String accountName) {
        // The file name is Md5Utils.md5 of the lowercased account name plus _moments.db, so names
        // differing only in case share one file; schema version is 1.
        super(context, Md5Utils.md5(accountName.toLowerCase()) + "_moments.db", null, 1);
        try {
            // Opens the same file directly only to turn on write-ahead logging, then closes it; a
            // failure is printed and construction goes on.
            SQLiteDatabase db = context.openOrCreateDatabase(Md5Utils.md5(accountName.toLowerCase())+"_moments.db", 0, null);
            db.enableWriteAheadLogging();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.accountName = accountName;
    }

    private String getAccountName() {
        return this.accountName;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Id is the autoincrement row key used for paging and status, while cursorId is a separate
        // ordering value; flags default to 0, so a new row is live and unsynced.
        db.execSQL("CREATE TABLE moments ( Id integer primary key autoincrement, uuid varchar(32), cursorId bigint, momentId bigint, writerId varchar(50), publishDate bigint, moment text, tags varchar(30), ver integer DEFAULT 0, praiseVer integer DEFAULT 0, praiseCount integer DEFAULT 0, commentVer integer DEFAULT 0, commentCount integer DEFAULT 0, contentVer integer DEFAULT 0, isDeleted integer DEFAULT 0, syncState integer DEFAULT 0 );");
        // The unique uuid index makes a second insert of the same uuid fail, which UploadTask
        // reports as false.
        db.execSQL("CREATE UNIQUE INDEX moments_uuid ON moments(uuid);");
        db.execSQL("CREATE INDEX moments_cursorId ON moments(cursorId);");
        db.execSQL("CREATE INDEX moments_tags ON moments(tags);");
        db.execSQL("CREATE INDEX moments_isDeleted ON moments(isDeleted);");
        db.execSQL("CREATE INDEX moments_syncState ON moments(syncState);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final void insertMoment(Moment moment){
        new InsertMomentTask(this,moment).execute();
    }

    private void updateMoment(Moment moment){
        new UpdateMomentTask(this,moment).execute();
    }

    private void deleteMoment(Moment moment){
        new DeleteMomentTask(this,moment).execute();
    }

    private void purgeMoment(Moment moment){
        new PurgeMomentTask(this,moment).execute();
    }

    private void markSynced(Moment moment){
        new MarkSyncedTask(this,moment).execute();
    }

    private void uploadMoment(Moment moment){
        new UploadMomentTask(this,moment).execute();
    }

    private void removeMoment(Moment moment){
        new RemoveMomentTask(this,moment).execute();
    }

    private void publishMoment(Moment moment, MomentsCallbacks.ResultCallback callback){
        new UploadTask(this,moment,callback).execute();
    }

    private void publishMoments(List<Moment> moments, MomentsCallbacks.ResultCallback callback){
        // An empty list is reported as success straight away on the caller's thread, without
        // starting a task.
        if(moments.size()==0){
            callback.onResult(true);
        }else{
            new PublishMomentsTask(this,moments,callback).execute();
        }
    }

    public final Moment findMomentByUuid(String place, String uniqueId) {
        SQLiteDatabase db = getReadableDatabase();
        Moment moment = null;
        // uuid is bound as an argument, and its unique index means at most one row matches.
        String sql = "SELECT * FROM " + "moments" + " WHERE " + "isDeleted != 1 AND uuid = ?";
        readLock.lock();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{uniqueId});
            // Takes the first row that converts; a row that fails is printed and the loop tries
            // the next, and null is returned when nothing matches.
            while (cursor.moveToNext()) {
                try {
                    moment = MomentsDatabase.readMoment(place, cursor);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            readLock.unlock();
        }

        return moment;
    }

    public final Moment findMomentByMomentId(long momentId) {
        SQLiteDatabase db = getReadableDatabase();
        Moment moment = null;
        // momentId has no unique index, so if several live rows share it the first one the query
        // returns is used, with no place set.
        String sql = "SELECT * FROM " + "moments" + " WHERE " + "isDeleted != 1 AND momentId = " + momentId;
        readLock.lock();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                try {
                    moment = MomentsDatabase.readMoment(null, cursor);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            readLock.unlock();
        }

        return moment;
    }

    /**
     * Overwrites the given moment in place from the live row with its uuid; fillMoment keeps a
     * positive newsId or cursorId, and with no matching row the moment is left untouched.
     */
    private void refreshMoment(String owner, Moment moment) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + "moments" + " WHERE " + "isDeleted != 1 AND uuid = ?";
        readLock.lock();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{moment.uniqueId});
            while (cursor.moveToNext()) {
                try {
                    MomentsDatabase.fillMoment(owner, cursor, moment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            readLock.unlock();
        }
    }

    private void fetchUnsyncedMoments(MomentsCallbacks.TimelineCallback callback) {
        new FetchUnsyncedTask(this,callback).execute();
    }

    private void fetchUnsyncedDeleted(MomentsCallbacks.TimelineCallback callback){
        new FetchUnsyncedDeletedTask(this,callback).execute();
    }

    /**
     * Returns the live row with the highest cursorId, or null when there is none.
     */
    public final Moment findLatestMoment() {
        SQLiteDatabase db = getReadableDatabase();
        Moment moment = null;
        readLock.lock();
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM " + "moments" + " WHERE isDeleted != 1 ";
            String order = " ORDER BY cursorId DESC LIMIT 1";
            try {
                // Both branches run the same statement; after a SQLiteException the flag is
                // cleared and it runs a second time.
                if(rawQueryEnabled){
                    cursor = db.rawQuery(sql+""+order, null);
                }
            }catch (SQLiteException sqle){
                sqle.printStackTrace();
                rawQueryEnabled = false;
            }
            if(!rawQueryEnabled){
                cursor = db.rawQuery(sql+""+order, null);
            }
            while (cursor.moveToNext()) {
                try {
                    moment = MomentsDatabase.readMoment(null, cursor);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            readLock.unlock();
        }

        return moment;
    }

    private void fetchNewerMoments(String owner, final long tagId,
                                   final long lastId, MomentsCallbacks.TimelineCallback callback){
        // lastId is compared with the row Id column, not cursorId, and owner becomes each moment's
        // place.
        new FetchNewerTask(this,lastId,tagId,owner,callback).execute();
    }

    public final void fetchOlderMoments(String owner, final long tagId,
                                        final long firstId, MomentsCallbacks.TimelineCallback callback){
        new FetchOlderTask(this,firstId,tagId,owner,callback).execute();
    }

    /**
     * Matches tags equal to the id or containing it between commas: tagId 7 matches a tags value
     * of 7 or one containing ,7, such as 3,7,9; used once rawQueryEnabled is false.
     */
    @NonNull
    static String tagLikeClause(long tagId) {
        return " and ( tags = \"" + tagId + "\" or tags like \"%," + tagId + ",%\") ";
    }

    /**
     * Selects the same rows as tagLikeClause, using instr instead of LIKE; this is the form tried
     * while rawQueryEnabled is true.
     */
    @NonNull
    public static String tagExactClause(long tagId) {
        return " and ( tags = \"" + tagId + "\" or instr(tags,\"" + "," + tagId + ",\") > 0) ";
    }

    static Moment readMoment(String owner, Cursor cursor) {
        // The uuid and the moment text column, which UploadTask fills with toJsonString, go to the
        // constructor; fillMoment sets the rest.
        Moment m = new Moment(cursor.getString(cursor.getColumnIndex("uuid")), cursor.getString(cursor.getColumnIndex("moment")));
        return MomentsDatabase.fillMoment(owner, cursor, m);
    }

    static Moment fillMoment(String owner, Cursor cursor, Moment moment) {
        moment.place = owner;
        // A positive newsId or cursorId already on the moment wins over the row: newsId 42 stays
        // 42, while newsId 0 takes the row's momentId.
        if (moment.newsId <= 0L) {
            moment.newsId = cursor.getLong(cursor.getColumnIndex("momentId"));
        }

        if (moment.cursorId <= 0L) {
            moment.cursorId = cursor.getLong(cursor.getColumnIndex("cursorId"));
        }

        moment.status = cursor.getInt(cursor.getColumnIndex("Id"));
        // synced is true only for syncState -1; the 0 written on insert reads as unsynced.
        moment.synced = cursor.getInt(cursor.getColumnIndex("syncState")) == -1;
        // Column to field mapping: ver to position, praiseVer to sequence, praiseCount through
        // setDelay, commentVer to offset, commentCount to size, contentVer to version.
        moment.position = cursor.getLong(cursor.getColumnIndex("ver"));
        moment.sequence = cursor.getLong(cursor.getColumnIndex("praiseVer"));
        moment.setDelay(cursor.getLong(cursor.getColumnIndex("praiseCount")));
        moment.offset = cursor.getLong(cursor.getColumnIndex("commentVer"));
        moment.size = cursor.getLong(cursor.getColumnIndex("commentCount"));
        moment.version = cursor.getLong(cursor.getColumnIndex("contentVer"));
        // praise and extra are not stored in this table; they are looked up by uniqueId through
        // the PraiseManager and CommentManager instances on every read.
        moment.praise = PraiseManager.getInstance().getCache().findPraise(moment.uniqueId);
        moment.extra = CommentManager.getInstance().getStore().getComment(moment.uniqueId);
        return moment;
    }

    public final boolean hasOlderMoments(final long tagId, final long beforeId) {
        boolean hasOlder = false;
        String exactClause = "";
        String likeClause = "";
        // Counts live rows below beforeId by row Id with the same optional tag filter as
        // FetchOlderTask; beforeId 40 with live rows 10 through 39 counts 30, so the result is
        // true.
        final String sql = "SELECT Count(cursorId) FROM " + "moments" + " WHERE " + "isDeleted != 1 AND Id < " + beforeId;
        readLock.lock();
        Cursor cursor = null;
        try {
            final SQLiteDatabase readableDatabase = this.getReadableDatabase();
            try {
                if (tagId > 0L) {
                    exactClause = tagExactClause(tagId);
                    likeClause = tagLikeClause(tagId);
                }
                if(rawQueryEnabled){
                    cursor = readableDatabase.rawQuery(sql+exactClause, null);
                }
            }catch (SQLiteException sqle){
                sqle.printStackTrace();
                rawQueryEnabled = false;
            }
            if(!rawQueryEnabled){
                cursor = readableDatabase.rawQuery(sql+likeClause, null);
            }
            while (cursor.moveToNext()) {
                try {
                    // COUNT yields exactly one row, so the loop reads it once and breaks.
                    if (cursor.getLong(0) > 0L) {
                        hasOlder = true;
                        break;
                    }
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            readLock.unlock();
        }

        return hasOlder;
    }

    /**
     * Returns 0 when there are no live rows, or when the query fails before a value is read.
     */
    public final long getLatestCursorId() {
        readLock.lock();
        long latestId = 0L;
        try {
            final SQLiteDatabase readableDatabase = this.getReadableDatabase();
            final String sql = "SELECT cursorId FROM " + "moments" + " WHERE " + "isDeleted != 1" + " ORDER BY cursorId DESC LIMIT 1";
            Cursor cursor = null;
            try {
                cursor = readableDatabase.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    try {
                        latestId = cursor.getLong(0);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // a failed lookup returns the value read so far
        } finally {
            readLock.unlock();
        }
        return latestId;
    }
}
