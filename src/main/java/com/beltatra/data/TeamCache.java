/*
 * Keeps Team objects for the signed-in account in memory and backs them with the "team" table of
 * an encrypted SQLite database. Reads go through getTeam, which tries the LRU cache, then
 * loadTeamFromDb, and can create an in-memory team. saveTeam writes only the columns that changed,
 * and deletes run later on a single background thread. The cache, weakRefs and dbHelper are shared
 * across threads and guarded by lock. cache and context are only assigned in init, so the methods
 * that use them need init to have run first.
 */
package com.beltatra.data;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.util.LongSparseArray;
import android.util.LruCache;

import com.beltatra.model.AppConfig;
import com.beltatra.model.Team;
import com.beltatra.session.LoginInformation;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class TeamCache {
    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, and
     * BackgroundTask posts its results through it.
     */
    private static Handler mainHandler = new Handler();

    public Context context;
    public int cacheSize;
    public LruCache<Long, Team> cache;
    /**
     * One worker thread, so queued deletes run one at a time in the order they were submitted.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards cache, weakRefs and dbHelper; every access to them here except clearRemarks takes
     * this lock.
     */
    public final Object lock = new Object();
    /**
     * Holds a weak reference to each team put into the cache, so clearRemarks can still reach
     * teams that the LRU has evicted but other code still holds.
     */
    public LongSparseArray<WeakReference<Team>> weakRefs = new LongSparseArray<>();

    private TeamCache() {}

    private static TeamCache instance = new TeamCache();

    public static TeamCache getInstance() {
        return instance;
    }

    private void init(Context context) {
        this.context = context;
        // Heap limit in whole megabytes, e.g. a 512 MB limit falls through to the last branch and
        // gives 1600 entries, while 100 MB gives 400.
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        // Set cache size based on max memory
        if (maxMemory <= 16) {
            cacheSize = 50;
        } else if (maxMemory <= 32) {
            cacheSize = 100;
        } else if (maxMemory <= 64) {
            cacheSize = 200;
        } else if (maxMemory <= 128) {
            cacheSize = 400;
        } else if (maxMemory <= 192) {
            cacheSize = 600;
        } else if (maxMemory <= 256) {
            cacheSize = 800;
        } else if (maxMemory <= 384) {
            cacheSize = 1200;
        } else {
            cacheSize = 1600;
        }

        cache = new MemoryCache(this, cacheSize);
    }

    /**
     * sizeOf returns 1, so the size counts teams, not bytes; a 256 MB heap allows 800 teams.
     */
    public static final class MemoryCache extends LruCache<Long, Team> {
        public MemoryCache(TeamCache owner, int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Long key, Team value) {
            return 1;
        }
    }

    /**
     * A cache hit returns at once; on a miss with loadIfNotExistInDb set, the team read from the
     * database goes into both cache and weakRefs. The lock is released before the query, so cache
     * lookups on other threads are not held up by the read.
     */
    private Team getCachedTeam(long id, boolean loadIfNotExistInDb) {
        // Check cache
        synchronized (lock) {
            Team team = cache.get(id);
            if (team != null) {
                return team;
            }
        }

        Team team = null;
        if (loadIfNotExistInDb) {
            // loadTeamFromDb calls back into this method with false, which only checks the cache,
            // so the two do not recurse.
            team = getInstance().loadTeamFromDb(id);
            if (team != null) {
                synchronized (lock) {
                    cache.put(id, team);
                    weakRefs.put(id, new WeakReference<>(team));
                }
            }
        }
        return team;
    }

    /**
     * Empties both maps together so weakRefs never points at teams the cache no longer tracks
     * through clearCache.
     */
    private void clearCache() {
        synchronized (lock) {
            cache.evictAll();
            weakRefs.clear();
        }
    }

    /**
     * Drops the team from memory at once, while the row is deleted later on the executor thread.
     */
    private void removeTeam(Team team) {
        if (team == null) {
            return;
        }

        synchronized (lock) {
            cache.remove(team.getId());
            weakRefs.remove(team.getId());
        }
        if (team != null) {
            deleteTeamAsync(team);
        }
    }

    /**
     * Teams already collected leave a cleared reference and are skipped; live ones get an empty
     * remark.
     */
    private void clearRemarks() {
        for (int i = 0; i < weakRefs.size(); i++) {
            WeakReference<Team> ref = weakRefs.valueAt(i);
            if (ref != null && ref.get() != null) {
                ref.get().setRemark("");
            }
        }
    }

    /**
     * Order is cache, then database, then, only if createIfNotExist, a new Team with just its id
     * set. A created team is cached but not written to the database until saveTeam runs.
     */
    public final Team getTeam(long id, boolean createIfNotExist) {
        // Try to get from cache first
        Team team = getCachedTeam(id, true);
        if (team != null) {
            return team;
        }

        // If not found and createIfNotExist is true, create new team
        if (createIfNotExist) {
            team = new Team();
            team.setId(id);

            // Cache the new team
            synchronized (lock) {
                cache.put(id, team);
                weakRefs.put(id, new WeakReference<>(team));
            }
            return team;
        }

        // Return null if team not found and createIfNotExist is false
        return null;
    }

    /**
     * Builds a new helper whenever the login server URL or user id differs from the one the
     * current helper was made with, so each account and server gets its own database.
     */
    public final TeamDatabase getDbHelper() {
        synchronized (lock) {
            if (dbHelper == null || !dbHelper.name.equals(AppConfig.getLoginServerUrl(context)) || dbHelper.ownerId != LoginInformation.getInstance().userId) {
                dbHelper = new TeamDatabase(context, AppConfig.getLoginServerUrl(context), LoginInformation.getInstance().userId);
            }
        }
        return dbHelper;
    }

    private void saveTeam(Team team) {
        // Teams without a name, or with saving locked, are never written.
        if (team == null || team.getName() == null || team.getName().length() == 0) return;

        if(team.isLockSaveDB())
            return;
        // The MD5 is read before toJSONString and again after it; the method goes on only if the
        // name changed or the two reads differ.
        String lastInfoMD5 = team.getLastInfoMD5();
        String info = team.toJSONString();
        if (!team.isNameChanged() && lastInfoMD5.equals(team.getLastInfoMD5())) return;

        TeamDatabase dbHelper = getDbHelper();
        dbHelper.lockWrite();
        try {
            // Decides insert versus update; teamID is only put into the values for a new row.
            boolean exists = existsTeam(team.getId());
            ContentValues values = new ContentValues();
            if (!exists) {
                values.put("teamID", team.getId());
            }
            // teamInfo is written only when the MD5 changed across toJSONString.
            if (!lastInfoMD5.equals(team.getLastInfoMD5())) {
                values.put("teamInfo", info);
            }
            // The name-related columns are written only when the name was flagged as changed.
            if (team.isNameChanged()) {
                values.put("teamName", team.getName());
                values.put("teamShortName", team.getShortName());
                values.put("teamPinyin", team.getNamePinYin());
                values.put("teamOrder", team.getOrder());
                values.put("teamBGImage", team.getBGImage());
            }

            SQLiteDatabase db = dbHelper.openWritableDatabase();
            if (exists) {
                db.update("team", values, "teamID = ?", new String[]{String.valueOf(team.getId())});
            } else {
                // If the insert throws, the same values are applied as an update of the row with
                // this id.
                try {
                    db.insert("team", null, values);
                } catch (Exception ignore) {
                    // Try update if insert fails
                    db.update("team", values, "teamID = ?", new String[]{String.valueOf(team.getId())});
                }
            }
            // Reached only when the write did not throw, so a failed update leaves the name
            // flagged for the next save.
            team.setNameChanged(false);
        } finally {
            dbHelper.unlockWrite();
        }
    }

    /**
     * Returns null when no row matches. A cached instance is refilled in place so existing holders
     * see the new data, otherwise a new Team is built; a parse error is printed and the partly
     * filled team is still returned.
     */
    private Team loadTeamFromDb(long id) {
        Cursor cursor = null;
        String[] whereArgs = null;
        Team team = null;

        // Convert id to string for query
        whereArgs = new String[]{String.valueOf(id)};
        TeamDatabase helper = getDbHelper();
        helper.lockRead();
        try {
            SQLiteDatabase db = helper.openReadableDatabase();
            cursor = db.query("team", null, "teamID = ?", whereArgs, null, null, null);
            if (cursor.moveToNext()) {
                try {
                    // Passing false means this only looks in the cache and never reads the
                    // database again.
                    team = getCachedTeam(id, false);
                    if (team == null) {
                        team = new Team();
                        team.setId(id);
                    }
                    team.fromJSONString(cursor.getString(cursor.getColumnIndex("teamInfo")));
                    team.setName(cursor.getString(cursor.getColumnIndex("teamName")));
                    team.setShortName(cursor.getString(cursor.getColumnIndex("teamShortName")));
                    team.setNamePinYin(cursor.getString(cursor.getColumnIndex("teamPinyin")));
                    team.setOrder(cursor.getDouble(cursor.getColumnIndex("teamOrder")));
                    team.setBGImage(cursor.getString(cursor.getColumnIndex("teamBGImage")));
                    team.setNameChanged(false);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.unlockRead();
        }
        return team;
    }

    /**
     * True when at least one row has this teamID; the cursor is closed and the read lock released
     * in all cases.
     */
    public final boolean existsTeam(long id) {
        Cursor cursor = null;
        String[] whereArgs = null;

        // Convert id to string for query
        whereArgs = new String[]{String.valueOf(id)};
        TeamDatabase helper = getDbHelper();
        helper.lockRead();
        try {
            SQLiteDatabase db = helper.openReadableDatabase();
            cursor = db.rawQuery("SELECT teamID FROM team WHERE teamID = ?", whereArgs);
            return cursor.moveToNext();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.unlockRead();
        }
    }

    /**
     * The helper is fetched on the calling thread, so the delete goes to the database of the
     * account that was current when it was queued.
     */
    private void deleteTeamAsync(final Team team) {
        if (team == null) {
            return;
        }

        final TeamDatabase dbHelper = getDbHelper();
        executor.execute(new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                dbHelper.lockWrite();
                try {
                    SQLiteDatabase db = dbHelper.openWritableDatabase();
                    db.delete("team",
                            "teamID = ?",
                            new String[]{String.valueOf(team.getId())});
                } finally {
                    dbHelper.unlockWrite();
                }
                return null;
            }

            @Override
            protected void onPostExecute() {
                // No need to update cache here as it's handled by removeTeam()
            }
        });
    }
    // Callback interface
    public interface Callback {
        void onComplete();
    }

    // Base class for background tasks
    abstract class BackgroundTask implements Runnable {
        @Override
        public void run() {
            Object result = doInBackground();
            postResult(result);
        }

        protected abstract Object doInBackground();

        private void postResult(final Object result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        protected abstract void onPostExecute();
    }


    /**
     * Replaced only inside getDbHelper while holding lock.
     */
    private TeamDatabase dbHelper;
}
