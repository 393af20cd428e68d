/*
 * Lets Weex JS open, query and close SQLCipher databases chosen by namespace and database name.
 * Open helpers live in a static map with reference counts, so all module instances share them.
 * open and execute run as DBRunnable tasks on this module's single-thread executor, and their
 * results are posted back through a Handler. close and closeDatabase run at once while holding the
 * map's lock. execute needs open to have registered the key first. Keys include a static prefix,
 * so after setDatabasePrefix changes it, later calls no longer find databases opened under the old
 * prefix.
 */
package com.dalvinor.jinweexlib.module;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.Md5Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;

public class WeexDatabaseModule extends WXModule {

    static String TAG = "DatabaseModule";
    /**
     * Maps each buildDatabaseKey value to its shared helper. Every access synchronizes on this map
     * itself.
     */
    static HashMap<String, Database> openDatabases = new HashMap<>(2);
    /**
     * With a single thread, open and execute tasks from one module run in the order they were
     * submitted, so an execute queued after open sees the registration.
     */
    private ExecutorService executor;
    /**
     * new Handler() binds to the Looper of the thread that initializes this class.
     */
    static Handler mainHandler = new Handler();
    private static String databasePrefix = "global";//命名空间前缀，默认是global
    /**
     * Guarded by libsLock, so SQLiteDatabase.loadLibs runs at most once per process.
     */
    private static boolean libsLoaded = false;
    private static Object libsLock = new Object();

    public WeexDatabaseModule() {
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onActivityDestroy() {
        // shutdown lets queued tasks finish, but the executor rejects any task submitted
        // afterwards.
        executor.shutdown();
    }

    @NonNull
    static String buildDatabaseKey(String namespace, String database) {
        // For namespace "a" and database "b" the key is md5(prefix) + "_" + md5("a_b"). It is used
        // as the map key and also passed as the helper's name.
        return Md5Utils.md5(databasePrefix) + "_" + Md5Utils.md5(namespace + "_" + database);
    }

    @NonNull
    static String buildDatabaseFileName(String namespace, String database) {
        // For the same inputs this gives md5(prefix + "_a_b"). It is passed to SQLCipher's
        // getReadableDatabase/getWritableDatabase, which take it as the passphrase.
        return Md5Utils.md5(databasePrefix + "_" + namespace + "_" + database);
    }

    /**
     * referenceCount counts open calls; instanceIds lists the holding instance once per open call.
     * The helper is closed when the count drops to zero.
     */
    public static class Database {
        int referenceCount;
        SQLiteOpenHelper helper;
        List<String> instanceIds = new ArrayList<>();
    }

    public static class WeexSQLiteHelper extends SQLiteOpenHelper {
        public WeexSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            // Runs after the super constructor and before any database is opened through this
            // helper.
            initSQLite(context);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    public static void initSQLite(Context context) {
        synchronized (libsLock) {
            if (!libsLoaded) {
                libsLoaded = true;
                SQLiteDatabase.loadLibs(context);
            }
        }
    }

    /**
     * Only keys and names computed after this call use the new prefix.
     */
    public static void setDatabasePrefix(String databasePrefix) {
        WeexDatabaseModule.databasePrefix = databasePrefix;
    }

    /**
     * Releases every reference the given instance holds, in every database. For example, with
     * instanceIds [A, A, B] and a count of 3, closeDatabase(A) leaves [B] and a count of 1, so the
     * database stays open.
     */
    public static void closeDatabase(String instanceId) {
        synchronized (openDatabases) {
            Iterator<String> it = openDatabases.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Database db = openDatabases.get(key);
                if (db.instanceIds.contains(instanceId)) {
                    // List.remove(Object) drops one occurrence per call, so the count falls once
                    // for each open call this instance made.
                    while (db.instanceIds.remove(instanceId)) {
                        db.referenceCount--;
                    }
                    if (db.referenceCount <= 0) {
                        db.helper.close();
                        // Removing through the iterator is what allows deletion while the map's
                        // keys are being walked.
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * 关闭由 namespace 和 database-name 确定的数据库，引用计数归零时才真正关闭
     *
     * @param requestMessage 包含 "namespace" 和 "database-name"
     */
    @JSMethod(uiThread = true)
    public void close(JSONObject requestMessage) {
        synchronized (openDatabases) {
            // namespace
            String namespace = requestMessage.getString("namespace");

            // database 名称
            String database = requestMessage.getString("database-name");

            // key
            String key = buildDatabaseKey(namespace, database);

            synchronized (openDatabases) {
                if (openDatabases.containsKey(key)) {
                    Database db = openDatabases.get(key);
                    // 只有当前实例打开过该数据库时才减少引用计数
                    if (db.instanceIds.contains(mWXSDKInstance.getInstanceId())) {
                        db.referenceCount--;
                        db.instanceIds.remove(mWXSDKInstance.getInstanceId());
                        if (db.referenceCount <= 0) {
                            openDatabases.remove(key);
                            db.helper.close();
                        }
                    }
                }
            }
        }
    }

    @JSMethod(uiThread = true)
    public void execute(JSONObject options, JSCallback callback) {
        String namespace = options.getString("namespace");
        String database = options.getString("database-name");
        String sql = options.getString("sql");
        // getBooleanValue gives false when "reader" is absent, so the writable database is the
        // default.
        boolean isReader = options.getBooleanValue("reader");
        // Each argument is turned into a string with getString and bound as text. When "args" is
        // absent, rawQuery runs with no bindings.
        JSONArray args = options.containsKey("args") ? options.getJSONArray("args") : null;

        String[] params = null;
        if (args != null){
            params = new String[args.size()];
            for (int i = 0; i < args.size(); i ++){
                params[i] = args.getString(i);
            }
        }

        String key = buildDatabaseKey(namespace, database);
        String databaseName = buildDatabaseFileName(namespace, database);
        // The key and name are computed on the calling thread, and the query itself is deferred to
        // the executor.
        executor.execute(new ExecuteTask(key, isReader, databaseName, sql, params, callback, options));
    }

    @JSMethod(uiThread = true)
    public void open(final JSONObject options, final JSCallback success, final JSCallback fail, final JSCallback finish) {
        DBRunnable dbRunnable = new DBRunnable() {
            @Override
            protected Object doInBackground() {
                JSONObject result = new JSONObject();
                final String namespace = options.getString("namespace");
                final String database = options.getString("database-name");
                // getIntValue gives 0 when "database-version" is absent.
                int version = options.getIntValue("database-version");

                final String key = buildDatabaseKey(namespace, database);
                final String databaseName = buildDatabaseFileName(namespace, database);

                synchronized (openDatabases) {
                    // Fast path: the key is already registered, so only the reference is recorded.
                    // The same instance id can appear here more than once.
                    if (openDatabases.containsKey(key)) {
                        Database db = openDatabases.get(key);
                        db.referenceCount++;
                        db.instanceIds.add(mWXSDKInstance.getInstanceId());
                        //已经有这个key的数据库，引用计数＋1，就不需要再执行创建数据库的流程了
                        //同一个实例是可以可以出现打开多次数据库的情况的
                        result.put("success", true);
                        return result;
                    }
                }

                try {
                    //createIfNecessary 创建数据库
                    SQLiteOpenHelper helper = new WeexSQLiteHelper(mWXSDKInstance.getContext().getApplicationContext(), key, null, version) {
                        @Override
                        public void onCreate(SQLiteDatabase db) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (finish != null) {
                                        JSONObject result = new JSONObject();
                                        result.put("success", true);
                                        finish.invoke(result);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (finish != null) {
                                        JSONObject result = new JSONObject();
                                        result.put("oldVersion", oldVersion);
                                        result.put("newVersion", newVersion);
                                        finish.invoke(result);
                                    }
                                }
                            });
                        }
                    };

                    // 调用读写数据库
                    SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase(databaseName);
                    sqLiteDatabase.close();

                    // Another module's executor may have registered this key after the earlier
                    // check. In that case the new helper is closed and the existing entry is
                    // shared instead.
                    synchronized (openDatabases) {
                        Database existing = openDatabases.get(key);
                        if (existing != null) {
                            existing.referenceCount++;
                            existing.instanceIds.add(mWXSDKInstance.getInstanceId());
                            helper.close();
                        } else {
                            Database db = new Database();
                            db.referenceCount = 1;
                            db.instanceIds.add(mWXSDKInstance.getInstanceId());
                            db.helper = helper;
                            openDatabases.put(key, db);
                        }
                    }
                    result.put("success", true);

                } catch (Exception e) {
                    // A failure is also delivered through the success callback, carrying
                    // success=false and the exception text.
                    result.put("success", false);
                    result.put("exception", e.toString());
                }
                return result;
            }

            @Override
            protected void onResult(Object result) {
                success.invoke(result);
            }
        };
        executor.execute(dbRunnable);
    }


    /**
     * Runs one SQL statement through the shared helper and turns every returned row into a JSON
     * object keyed by column name.
     */
    class ExecuteTask extends DBRunnable {
        final String key;
        final boolean readOnly;
        final String databaseName;
        final String sql;
        final String args[];
        final JSCallback callback;
        final JSONObject options;

        ExecuteTask(String key, boolean readOnly, String databaseName, String sql, String[] args, JSCallback callback, JSONObject options) {
            this.key = key;
            this.readOnly = readOnly;
            this.databaseName = databaseName;
            this.sql = sql;
            this.args = args;
            this.callback = callback;
            this.options = options;
        }

        @Override
        protected Object doInBackground() {
            SQLiteOpenHelper helper;
            // Only the helper reference is taken while holding the lock; the query runs outside
            // it.
            synchronized (openDatabases) {
                if (!openDatabases.containsKey(key)) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("exception", "database not open");
                    return result;
                }
                Database db = openDatabases.get(key);
                helper = db.helper;
            }

            JSONObject result = new JSONObject();
            Cursor cursor = null;
            SQLiteDatabase database;
            try {
                // The "reader" flag picks between the readable and the writable database. Both
                // cases go through rawQuery.
                if (readOnly) {
                    database = helper.getReadableDatabase(databaseName);
                } else {
                    database = helper.getWritableDatabase(databaseName);
                }
                cursor = database.rawQuery(sql, args);
                JSONArray array = new JSONArray(cursor.getCount());
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); ++i) {
                        String key = cursor.getColumnName(i);
                        Object value;
                        // INTEGER columns become Long and FLOAT columns become Double. Every other
                        // type, including NULL, is read with getString.
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                value = cursor.getLong(i);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                value = cursor.getDouble(i);
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                            default:
                                value = cursor.getString(i);
                                break;
                        }
                        row.put(key, value);
                    }
                    array.add(row);
                }
                result.put("success", true);
                result.put("results", array);
            } catch (Exception e) {
                result.put("success", false);
                result.put("exception", e.toString());
            } finally {
                // Only the cursor is closed. The database stays open so the helper can reuse it on
                // later calls.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }


        @Override
        protected void onResult(Object result) {
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }


    /**
     * Base for the executor tasks. run computes doInBackground on the worker thread, then posts
     * onResult to the Handler created with the task. open and execute create their tasks on the UI
     * thread.
     */
    abstract class DBRunnable implements Runnable {
        private Handler handler = new Handler();
        /**
         * The worker thread writes this field, and postResultTask reads it on the Handler's thread
         * after the post.
         */
        private Object result = null;
        private Runnable postResultTask = new Runnable() {
            @Override
            public void run() {
                onResult(result);
            }
        };

        @Override
        public void run() {
            result = doInBackground();
            finish();
        }

        /**
         * 执行完毕，传递结果
         */
        private void finish() {
            handler.post(postResultTask); // 切换到主要线程执行通知
            // The handler is cleared after posting, so each task may run only once; a second run
            // would fail in finish.
            handler = null;
        }

        /**
         * 子线程执行
         *
         * @return 结果
         */
        protected abstract Object doInBackground();

        /**
         * 回到主线程
         *
         * @param result doInBackground 的结果
         */
        protected abstract void onResult(Object result);
    }


}
