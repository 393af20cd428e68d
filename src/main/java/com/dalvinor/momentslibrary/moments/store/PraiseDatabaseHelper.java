package com.dalvinor.momentslibrary.moments.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.utils.Md5Utils;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stores praise state per moment in one SQLite file per account. Readers hold readLock and writers
 * hold writeLock, so a write never overlaps a read done through these locks.
 */
public final class PraiseDatabaseHelper extends SQLiteOpenHelper {
    String accountId;
    /**
     * Package-visible so that PraiseSyncTask can take the same read lock as findPraise.
     */
    final Lock readLock;
    private final ReentrantReadWriteLock rwLock;
    private final Lock writeLock;

    private String getAccountId() {
        return this.accountId;
    }

    /**
     * accountId must be non-null. The file name is the MD5 of the lower-cased id, so ids that
     * differ only in case share one database.
     */
    public PraiseDatabaseHelper(Context context, String accountId) {
        super(context, Md5Utils.md5(accountId.toLowerCase()) + "_praises.db", (SQLiteDatabase.CursorFactory) null, 1);
        this.rwLock = new ReentrantReadWriteLock();
        this.readLock = this.rwLock.readLock();
        this.writeLock = this.rwLock.writeLock();
        // A failure to switch to write-ahead logging is only printed. The helper still works in
        // the default journal mode.
        try {
            // Open the database once up front to switch it to write-ahead logging
            SQLiteDatabase database = context.openOrCreateDatabase(Md5Utils.md5(accountId.toLowerCase()) + "_praises.db", 0, null);
            database.enableWriteAheadLogging();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // PraiseManager.getCache compares this field to decide whether this helper still matches
        // the current account.
        this.accountId = accountId;
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase db) {
        // momentUUID is the primary key, so there is at most one row per moment. syncState 1 marks
        // a row that still has to be uploaded.
        db.execSQL("CREATE TABLE praises ( momentUUID varchar(32) primary key, momentID bigint, praiseByMe integer DEFAULT 0, praiseUsers text, syncState integer DEFAULT 0 );");
        db.execSQL("CREATE UNIQUE INDEX praises_momentUUID ON praises(momentUUID);");
        // Serves the syncState = 1 query in PraiseSyncTask.
        db.execSQL("CREATE INDEX praises_syncState ON praises(syncState);");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns null when no row matches or the query fails. The loop keeps the last row, and the
     * primary key allows at most one.
     */
    public final PraiseInfo findPraise(String momentUUID) {
        PraiseInfo praiseInfo = null;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM praises WHERE momentUUID = ?";
        Cursor c = null;
        this.readLock.lock();
        try {
            try {
                c = db.rawQuery(sql, new String[]{momentUUID});
                while (c.moveToNext()) {
                    try {
                        praiseInfo = readPraise(c);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        } finally {
            this.readLock.unlock();
        }
        return praiseInfo;
    }

    @NonNull
    public static PraiseInfo readPraise(Cursor c) {
        PraiseInfo praiseInfo = new PraiseInfo();
        praiseInfo.praiseId = c.getString(c.getColumnIndex("momentUUID"));
        praiseInfo.praiseCount = c.getLong(c.getColumnIndex("momentID"));
        praiseInfo.liked = c.getInt(c.getColumnIndex("praiseByMe")) == 1;
        List<UserInfo> userInfos = praiseInfo.users;
        // Clears the list so only the users stored in this row remain, whatever the PraiseInfo
        // constructor put there.
        userInfos.clear();
        JSONArray praiseUsers = JSONArray.parseArray(c.getString(c.getColumnIndex("praiseUsers")));
        if (praiseUsers != null) {
            for (int i = 0; i < praiseUsers.size(); i++) {
                UserInfo userInfo = new UserInfo(praiseUsers.getJSONObject(i));
                userInfos.add(userInfo);
            }
        }
        return praiseInfo;
    }

    /**
     * Writes in the background and reports through callback on the UI thread: true on success,
     * false on a failed write or a null praiseInfo.
     */
    public final void savePraise(final String momentUUID, final long momentId, final PraiseInfo praiseInfo, final boolean syncEnabled, final boolean synced, final PraiseApi.PraiseCallback callback) {
        if (praiseInfo == null) {
            if (callback != null) {
                callback.onResult(false);
                return;
            }
            return;
        }
        new AsyncTask<Object, Object, Object>() {
            @Override // android.os.AsyncTask
            protected final Object doInBackground(Object[] params) {
                PraiseDatabaseHelper.this.writeLock.lock();
                SQLiteDatabase db = PraiseDatabaseHelper.this.getWritableDatabase();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("momentUUID", momentUUID);
                    cv.put("momentID", Long.valueOf(momentId));
                    if (praiseInfo != null) {
                        cv.put("praiseByMe", Boolean.valueOf(praiseInfo.liked));
                    }
                    if (praiseInfo != null) {
                        cv.put("praiseUsers", praiseInfo.toJsonString());
                    }
                    // When syncEnabled is false, syncState is left out. Because replace deletes
                    // and re-inserts the row, it then falls back to its default of 0 instead of
                    // keeping its old value.
                    if (syncEnabled) {
                        // syncState 1 marks a row that still has to be sent to the server
                        cv.put("syncState", Integer.valueOf(!synced ? 1 : 0));
                    }
                    // Inserts a new row or overwrites the existing row with the same momentUUID.
                    long result = db.replace("praises", null, cv);
                    new StringBuilder("savePraise result = ").append(result);
                    PraiseDatabaseHelper.this.writeLock.unlock();
                    return null;
                } catch (Exception ex) {
                    new StringBuilder("savePraise fail = ").append(ex.toString());
                    ex.printStackTrace();
                    Boolean bool = new Boolean(false);
                    PraiseDatabaseHelper.this.writeLock.unlock();
                    return bool;
                } catch (Throwable th) {
                    PraiseDatabaseHelper.this.writeLock.unlock();
                    throw th;
                }
            }

            @Override // android.os.AsyncTask
            protected final void onPostExecute(Object result) {
                if (callback != null) {
                    // A null result means the write succeeded. The failure path returns Boolean
                    // false.
                    callback.onResult(result == null);
                }
            }
        }.execute(new Object[0]);
    }

    private void loadUnsyncedPraises(PraiseApi.UnsyncedPraisesCallback callback) {
        new PraiseSyncTask(this, callback).execute(new Object[0]);
    }
}
