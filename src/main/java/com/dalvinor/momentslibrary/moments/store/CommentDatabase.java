/*
 * Keeps one SQLite file of per-moment comment rows for a user, named from the MD5 of the
 * lower-cased user id. Reads run under the read lock of a ReentrantReadWriteLock and writes under
 * its write lock, and CacheFlushTask takes the same readLock for its query. getComment reads one
 * row on the calling thread, while saveComment writes on an AsyncTask and reports through a
 * CommentResultCallback on the main thread. Each row carries a syncState that takes 1 when an
 * insert leaves it out; rows with 0 are the ones CacheFlushTask loads.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.dalvinor.momentslibrary.moments.model.Comment2;
import com.dalvinor.momentslibrary.utils.Md5Utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class CommentDatabase extends SQLiteOpenHelper {
    /**
     * One lock pair guards the queries and writes made through this helper, so several readers can
     * run together while a writer waits for them.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    final Lock readLock = this.rwLock.readLock();
    private final Lock writeLock = this.rwLock.writeLock();
    /**
     * Kept in its original case; only the file name uses the lower-cased form.
     */
    String userId;
    private String getUserId() {
        return this.userId;
    }

    public CommentDatabase(Context context, String str) {
        // The file name depends only on the lower-cased id, so ids differing only in case share
        // one file; a null id throws here before anything is opened.
        super(context, Md5Utils.md5(str.toLowerCase()) + "_comments.db", null, 1);
        try {
            // Opens the same file once directly to switch on write-ahead logging, which lets reads
            // go on while a write is in progress; a failure here is only logged and the helper is
            // still built.
            SQLiteDatabase openOrCreateDatabase = context.openOrCreateDatabase(Md5Utils.md5(str.toLowerCase()) + "_comments.db", 0, null);
            openOrCreateDatabase.enableWriteAheadLogging();
            openOrCreateDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.userId = str;
    }

    @Override
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
        // momentUUID is the primary key, so saving the same uuid again through replace overwrites
        // the earlier row.
        sQLiteDatabase.execSQL("CREATE TABLE comments ( momentUUID varchar(32) primary key, momentID bigint, comments text, myComments text, syncState integer DEFAULT 1 );");
        sQLiteDatabase.execSQL("CREATE UNIQUE INDEX comments_momentUUID ON comments(momentUUID);");
        // Index on syncState serves the unsynced-row query run by CacheFlushTask.
        sQLiteDatabase.execSQL("CREATE INDEX comments_syncState ON comments(syncState);");
    }

    public final Comment2 getComment(String str) {
        Comment2 comments = null;
        SQLiteDatabase readableDatabase = getReadableDatabase();
        String str2 = "SELECT * FROM comments WHERE momentUUID = ?";
        this.readLock.lock();
        Cursor rawQuery = null;
        try {
            try {
                // The uuid is bound as a parameter, so it needs no quoting.
                rawQuery = readableDatabase.rawQuery(str2, new String[]{str});
                // The primary key allows at most one match; when no row matches, the method
                // returns null.
                while (rawQuery.moveToNext()) {
                    try {
                        comments = commentFromCursor(rawQuery);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            this.readLock.unlock();
        }
        return comments;
    }

    /**
     * Looks up each column by name, so the query must return all four columns.
     */
    @NonNull
    public static Comment2 commentFromCursor(Cursor cursor) {
        return new Comment2(cursor.getString(cursor.getColumnIndex("momentUUID")), cursor.getLong(cursor.getColumnIndex("momentID")), cursor.getString(cursor.getColumnIndex("comments")), cursor.getString(cursor.getColumnIndex("myComments")));
    }

    /**
     * z decides whether syncState is written at all and z2 chooses its value, 1 or 0; a null
     * comment reports false at once without starting a task.
     */
    public final void saveComment(final String str, final long j, final Comment2 comment, final boolean z, final boolean z2, final CommentCallbacks.CommentResultCallback commentResultCallback) {
        if (comment == null) {
            if (commentResultCallback != null) {
                commentResultCallback.onResult(false);
            }
            return;
        }
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected final Object doInBackground(Object[] objArr) {
                // The write lock is taken before the database is opened, so no read through this
                // helper runs during the replace.
                writeLock.lock();
                SQLiteDatabase writableDatabase = getWritableDatabase();
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("momentUUID", str);
                    contentValues.put("momentID", Long.valueOf(j));
                    if (comment != null) {
                        contentValues.put("comments", comment.getComments());
                    }
                    if (comment != null) {
                        contentValues.put("myComments", comment.getMyComments());
                    }
                    // The sync state is only written when requested
                    if (z) {
                        // When z is false the column is left out, and because replace rewrites the
                        // whole row, an existing row's syncState returns to the default 1 instead
                        // of keeping its old value.
                        contentValues.put("syncState", Integer.valueOf(z2 ? 1 : 0));
                    }
                    long replace = writableDatabase.replace("comments", null, contentValues);
                    StringBuilder stringBuilder = new StringBuilder("saveComments momentId = ");
                    stringBuilder.append(j).append(" moments = ").append(comment.getComments()).append(" result = ").append(replace);
                    // A null result means success; onPostExecute turns it into true.
                    return null;
                } catch (Exception e) {
                    StringBuilder stringBuilder2 = new StringBuilder("saveComments momentId = ");
                    stringBuilder2.append(j).append(" fail = ").append(e.toString());
                    e.printStackTrace();
                    return Boolean.valueOf(false);
                } finally {
                    writeLock.unlock();
                }
            }

            @Override
            protected final void onPostExecute(Object obj) {
                if (commentResultCallback != null) {
                    // Runs on the main thread; the callback gets true only when doInBackground
                    // returned null.
                    commentResultCallback.onResult(obj == null);
                }
            }
        }.execute(new Object[0]);
    }

    private void loadUnsyncedComments(CommentCallbacks.CommentListCallback commentListCallback) {
        // Starts a CacheFlushTask that reads up to 10 rows with syncState 0 and hands them to the
        // callback.
        new CacheFlushTask(this, commentListCallback).execute(new Object[0]);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
    }
}
