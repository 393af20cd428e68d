/*
 * Keeps user profiles as Contact objects in memory and in a SQLCipher database table named user,
 * and serves lookups, searches and saves on them. A lookup first checks two LRU caches, one keyed
 * by user id and one by openID, under one shared lock. On a miss it queries the database, turns
 * the row into a Contact in readUser, and puts the result back in the caches; a weak-reference map
 * and a set of openIDs known to be absent sit alongside the caches. Writes are queued as tasks on
 * a single-thread executor and report completion through a Handler. init must run before the
 * caches are touched, and the database helper is rebuilt whenever the login server or logged-in
 * user changes.
 */
package com.beltatra.data;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.github.promeg.pinyinhelper.Pinyin;
import com.beltatra.banbi.R;
import com.beltatra.model.AppConfig;
import com.beltatra.model.ClientStatus;
import com.beltatra.model.Contact;
import com.beltatra.session.ContactManager;
import com.beltatra.session.LoginInformation;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.utils.HashUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

@SuppressWarnings("rawtypes")
public final class UserCache {
    /**
     * Built eagerly when the class loads. The Handler made in the constructor therefore binds to
     * the looper of whichever thread loads the class first, and that thread needs a looper.
     */
    private static UserCache instance = new UserCache();

    /**
     * A flat set of contact fields that bindContact writes straight into the user table.
     * bindContact reads the public fields directly, not through the private accessors.
     */
    public final class UserRow {

        public long userId;
        public long number;
        public String name;
        public String photo;
        /**
         * Must be non-null before saving, because bindContact binds sex.value().
         */
        public Contact.Gender sex;
        private Contact.Gender getSex() {
            return sex;
        }

        private void setSex(Contact.Gender sex) {
            this.sex = sex;
        }

        public String sign;
        public String phone;
        public String pinyin;
        public String companySign;
        public double position;
        public String bgImage;
        public double level;

        private long getUserId() {
            return userId;
        }

        private void setUserId(long userId) {
            this.userId = userId;
        }

        private long getNumber() {
            return number;
        }

        private void setNumber(long number) {
            this.number = number;
        }

        private String getName() {
            return name;
        }

        private void setName(String name) {
            this.name = name;
        }

        private String getPhoto() {
            return photo;
        }

        private void setPhoto(String photo) {
            this.photo = photo;
        }

        private String getSign() {
            return sign;
        }

        private void setSign(String sign) {
            this.sign = sign;
        }

        private String getPhone() {
            return phone;
        }

        private void setPhone(String phone) {
            this.phone = phone;
        }

        private String getPinyin() {
            return pinyin;
        }

        private void setPinyin(String pinyin) {
            this.pinyin = pinyin;
        }

        private String getCompanySign() {
            return companySign;
        }

        private void setCompanySign(String companySign) {
            this.companySign = companySign;
        }

        private double getPosition() {
            return position;
        }

        private void setPosition(double position) {
            this.position = position;
        }

        private String getBgImage() {
            return bgImage;
        }

        private void setBgImage(String bgImage) {
            this.bgImage = bgImage;
        }

        private double getLevel() {
            return level;
        }

        private void setLevel(double level) {
            this.level = level;
        }
    }

    /**
     * The save and clear tasks call this on the Handler's thread once their database work has
     * finished.
     */
    public interface Callback {
        void onDone();
    }

    
    
    

    /**
     * Has a single thread, so queued writes run in the order they were submitted and never overlap
     * each other.
     */
    public ExecutorService executor;
    private static Handler mainHandler;

    /**
     * Both caches hold the same Contact objects. Their limits count entries, not bytes; see init.
     */
    public LruCache<Long, Contact> userById;
    public LruCache<String, Contact> userByOpenId;

    private int cacheSize;

    /**
     * Guards the two LRU caches and the weak map whenever they are read or changed together.
     * Database access uses the helper's own read and write locks instead.
     */
    public final Object lock = new Object();

    private Context context;
    private UserDBHelper dbHelper;

    /**
     * Holds openIDs whose lookup found no named user. getUserByOpenId returns null for these at
     * once unless includeNotFound is set, and later successful lookups remove them.
     */
    private HashSet<String> missingOpenIds = new HashSet<>();

    
    /**
     * Holds weak references to Contacts put in the caches, keyed by user id. clearAllStates walks
     * this map and skips entries whose object has been collected.
     */
    public LongSparseArray<WeakReference<Contact>> weakUsers;
    
    // set to false once the database turns out not to support instr()
    private boolean instrSupported;

    public static UserCache getInstance() {
        return instance;
    }

    /**
     * instrSupported starts true. The first search whose instr query throws turns it off for the
     * rest of the process.
     */
    private UserCache() {
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler();
        weakUsers = new LongSparseArray<WeakReference<Contact>>();
        instrSupported = true;
    }

    /**
     * Only the first call takes effect; any later call returns at once, whatever context it
     * passes. The cache size doubles from one heap band to the next. For example, a 256 MB heap
     * limit falls in the 256 band and gives 3200 entries per cache, while a 100 MB limit gives
     * 800.
     */
    public final void init(Context context) {
        if (this.context != null)
            return;

        this.context = context;

        // maxMemory is in bytes. Integer division turns it into whole megabytes, so a limit just
        // under 101 MB counts as 100.
        long maxMB = Runtime.getRuntime().maxMemory();
        maxMB = (maxMB / 1024 / 1024);

        if (maxMB <= 16) {
            cacheSize = 100;
        } else if (maxMB <= 32) {
            cacheSize = 200;
        } else if (maxMB <= 64) {
            cacheSize = 400;
        } else if (maxMB <= 128) {
            cacheSize = 800;
        } else if (maxMB <= 192) {
            cacheSize = 1600;
        } else if (maxMB <= 256) {
            cacheSize = 3200;
        } else if (maxMB <= 384) {
            cacheSize = 6400;
        } else {
            cacheSize = 12800;
        }

        // sizeOf returns 1 for every entry, so the LRU limit is a count of Contacts, not an amount
        // of memory.
        userById = new LruCache<Long, Contact>(cacheSize) {
            @Override
            protected int sizeOf(Long key, Contact value) {
                return 1;
            }
        };

        userByOpenId = new LruCache<String, Contact>(cacheSize) {
            @Override
            protected int sizeOf(String key, Contact value) {
                return 1;
            }
        };
    }

    /**
     * Base class for executor jobs. run does the database work on the executor thread, then posts
     * a PostRunnable so that onPostExecute runs on the Handler's thread. The value doInBackground
     * returns is not passed on; every subclass here returns null.
     */
    abstract class AsyncDbTask<T> implements Runnable {
        protected abstract T doInBackground();

        protected abstract void onPostExecute();

        @Override
        public void run() {
            doInBackground();
            mainHandler.post(new PostRunnable<T>(this, null));
        }

        private void postResult(T result) {
            mainHandler.post(new PostRunnable<T>(this, result));
        }
    }

    /**
     * Carries a task over to the Handler's thread and calls its onPostExecute there.
     */
    private final class PostRunnable<T> implements Runnable {
        private final AsyncDbTask task;
        private final T result;

        PostRunnable(AsyncDbTask task, T result) {
            this.task = task;
            this.result = result;
        }

        @Override
        public void run() {
            task.onPostExecute();
        }
    }

    
    /**
     * Goes through the weak map by index and sets the remark of each Contact still alive to an
     * empty string. Entries whose object was collected are skipped, not removed.
     */
    private void clearAllStates() {
        for (int i = 0; i < weakUsers.size(); i++) {
            
            WeakReference<Contact> weak = weakUsers.valueAt(i);
            if (weak == null || weak.get() == null) {
                continue;
            }
            weak.get().setRemark("");
        }
    }

    /**
     * Empties both LRU caches and the weak map under one lock, so a reader holding the lock never
     * sees one cleared without the others. missingOpenIds is left as it is. init must have run, or
     * userById is null here.
     */
    public final void evictAllCaches() {
        synchronized (lock) {
            userById.evictAll();
            userByOpenId.evictAll();
            weakUsers.clear();
        }
    }

    /**
     * A cached Contact is returned only if it has a display id; a hit also refreshes its openID
     * cache entry and clears its missing mark. On a miss with withDetails true, the row is read
     * from the database. The result is cached only when its name is non-empty, but it is returned
     * either way. With withDetails false, a miss returns null without touching the database, and
     * readUser depends on that to avoid calling back into the database.
     */
    private Contact getUserById(long userId, boolean withDetails) {
        if (userById == null)
            return null;

        Contact user = null;
        synchronized (lock) {
            user = userById.get(userId);
            if (user != null && user.getDisplayId() != null) {
                userByOpenId.put(user.getDisplayId(), user);
                missingOpenIds.remove(user.getDisplayId());
                return user; 
            }
        }

        // The query runs outside the lock, so other threads can use the caches while it is in
        // progress.
        if (withDetails) {
            user = queryUserById(userId);
            if (user != null && user.getName().length() > 0) {
                synchronized (lock) {
                    userById.put(userId, user);
                    userByOpenId.put(user.getDisplayId(), user);
                    missingOpenIds.remove(user.getDisplayId());
                    weakUsers.put(userId, new WeakReference<Contact>(user));
                }
            }
            return user;
        } else
            return null;
    }

    /**
     * The current helper is reused while both its name equals the login server URL and its ownerId
     * equals the logged-in user id. A change in either builds a new helper for the new pair. The
     * check and the replacement happen under the lock, so two threads cannot both build a helper
     * at the same moment.
     */
    final UserDBHelper getDbHelper() {
        synchronized (lock) {
            if (dbHelper == null
                    || (!dbHelper.name.equals(AppConfig
                            .getLoginServerUrl(context)) || dbHelper.ownerId != LoginInformation
                            .getInstance().userId)) {
                dbHelper = new UserDBHelper(context,
                        AppConfig.getLoginServerUrl(context),
                        LoginInformation.getInstance().userId);
            }
        }
        // Returned outside the lock. A caller keeps the helper it received even if another thread
        // replaces it afterwards.
        return dbHelper;
    }

    /**
     * Checks the database only, never the caches. A Contact made in memory by getUserOrPlaceholder
     * therefore reports false until it has been saved.
     */
    public final boolean hasUser(long userId) {
        UserDBHelper dbHelper = getDbHelper();
        Cursor cursor = null;
        boolean existed = false;
        String[] args = new String[] { "" + userId };
        String sql = "SELECT userID FROM user WHERE userID = ?";

        // The read lock covers opening, querying and closing. The inner finally closes the cursor
        // before the outer finally releases the lock.
        dbHelper.lockRead();
        try {
            SQLiteDatabase db = dbHelper.openReadableDatabase();
            try {
                cursor = db.rawQuery(sql, args);
                existed = cursor.moveToNext();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } finally {
            dbHelper.unlockRead();
        }
        return existed;
    }

    /**
     * Without includeNotFound, returns null before init and for openIDs already marked missing,
     * without querying the database. A cache hit counts only when the name is non-empty. When the
     * database has no named user and includeNotFound is set, a placeholder is returned instead. It
     * has userId 0 and the openID as its account name, and ContactManager starts fetching the real
     * profile by openID.
     */
    public final Contact getUserByOpenId(String openId, Boolean includeNotFound) {
        if (!includeNotFound) {
            if (userByOpenId == null)
                return null;

            if (missingOpenIds.contains(openId))
                return null;
        }

        Contact user = null;

        synchronized (lock) {
            user = userByOpenId.get(openId);
            if (user != null && user.getName().length() > 0)
                return user; 
        }

        user = queryUserByOpenId(openId);

        // The placeholder takes its own display name as its name. If that name is non-empty, it is
        // cached by openID below, but never by id, because its userId is 0.
        if ((user == null || user.getName().length() == 0) && includeNotFound) {
            user = new Contact();
            user.userId = 0;
            user.accountName = openId;
            user.setName(user.getDisplayName());
            ContactManager.getInstance().fetchUserInfoById(openId, null);
        }

        // Only named users go into the caches. A null or unnamed result marks the openID as
        // missing, so later calls without includeNotFound return null straight away.
        if (user != null && user.getName().length() > 0) {
            synchronized (lock) {
                userByOpenId.put(openId, user);
                if (user.userId > 0) {
                    userById.put(user.userId, user);
                    weakUsers.put(user.userId, new WeakReference<Contact>(user));
                }
            }
        } else {
            if (!missingOpenIds.contains(openId))
                missingOpenIds.add(openId);
        }
        return user;
    }

    /**
     * For SPECIAL_USER_ID the name is set to a string resource on every call, whether the Contact
     * was cached or newly made. On a miss, null is returned unless createIfNull is set or the id
     * is MY_DEVICE_USER_ID. Otherwise a blank Contact holding only the id is created. It goes into
     * the id cache, and also the openID cache when the id is positive, but it is not written to
     * the database or added to the weak map.
     */
    public final Contact getUserOrPlaceholder(Long userId, boolean createIfNull,
            boolean withDetails) {
        Contact user = getUserById(userId, withDetails);
        if (user != null) {
            if (userId == ContactManager.SPECIAL_USER_ID)
                user.setName(context.getString(R.string.at_all_team_members));
            return user;
        }

        if (!createIfNull && userId != ContactManager.MY_DEVICE_USER_ID) {
            return null;
        }

        user = new Contact();
        user.userId = userId;
        if (userId == ContactManager.SPECIAL_USER_ID)
            user.setName(context.getString(R.string.at_all_team_members));

        synchronized (lock) {
            userById.put(userId, user);
            if (user.userId > 0) {
                userByOpenId.put(user.getDisplayId(), user);
                missingOpenIds.remove(user.getDisplayId());
            }
        }
        return user;
    }

    /**
     * Reads the first matching row straight from the database, bypassing the caches, and builds it
     * in readUser. A missing row, or any exception while reading the row, gives null. readUser
     * reuses an already-cached Contact for that id and overwrites its fields in place, so callers
     * holding that object see the new values.
     */
    public final Contact queryUserByOpenId(String openId) {
        Contact user = null;
        Cursor cursor = null;
        String[] args = new String[] { openId };
        UserDBHelper dbHelper = getDbHelper();

        dbHelper.lockRead();
        try {
            SQLiteDatabase db = dbHelper.openReadableDatabase();
            try {
                cursor = db.query("user", null, "openID = ?", args, null, null,
                        null);
                if (cursor.moveToNext()) {
                    try {
                        long userId = cursor.getLong(cursor
                                .getColumnIndex("userID"));
                        user = readUser(cursor, userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } finally {
            dbHelper.unlockRead();
        }
        return user;
    }

    /**
     * Works like queryUserByOpenId but matches on userID. The id is passed to the query as decimal
     * text.
     */
    public final Contact queryUserById(long userId) {
        Contact user = null;
        Cursor cursor = null;
        String[] args = new String[] { "" + userId };
        UserDBHelper dbHelper = getDbHelper();

        dbHelper.lockRead();
        try {
            SQLiteDatabase db = dbHelper.openReadableDatabase();
            try {
                cursor = db.query("user", null, "userID = ?", args, null, null,
                        null);
                if (cursor.moveToNext()) {
                    try {
                        user = readUser(cursor, userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } finally {
            dbHelper.unlockRead();
        }
        return user;
    }

    /**
     * Queues a task that blanks the userStates column on every row, with no callback. Contacts
     * already in memory keep their clientStates until readUser loads them again.
     */
    public final void clearUserStatesAsync() {
        ClearUserStatesTask task = new ClearUserStatesTask(null);
        executor.execute(task);
    }

    
    
    

    
    /**
     * Searches for rows whose userPhone contains the number wrapped in '|' on both sides, so only
     * a whole delimited entry matches. For example, searching 123 looks for |123|, which a value
     * such as |51234| does not contain. Up to 100 rows are read and each is built in readUser, but
     * only the last one read is returned. Empty input or no match gives null.
     */
    public final Contact searchUserByPhone(String phone) {
        Contact user = null;

        if (phone == null || phone.length() == 0)
            return null;

        
        
        

        UserDBHelper dbHelper = getDbHelper();
        Cursor cursor = null;

        dbHelper.lockRead();
        try {
            SQLiteDatabase db = dbHelper.openReadableDatabase();
            try {
                
                // Quote characters are removed from the number before it is used, so 12'3 is
                // searched as 123.
                phone = phone.replace("'", "").replace("\"", "");
                
                String phoneSearchString = "|" + phone + "|";
                String sql = "select * from user where instr(userPhone,?) > 0 limit 100";
                String sqlLike = "select * from user where userPhone like ? limit 100";
                // The instr query is tried first. If the database throws, instrSupported is
                // cleared, and this search and every later one use a LIKE pattern with % on both
                // sides instead.
                if (instrSupported) {
                    try {
                        cursor = db.rawQuery(sql,
                                new String[] { phoneSearchString });
                    } catch (SQLiteException ex) {
                        instrSupported = false;
                        cursor = null;
                    }
                }

                if (!instrSupported) {
                    cursor = db.rawQuery(sqlLike,
                            new String[] { "%" + phoneSearchString + "%" });
                }

                // A row that throws while being read is logged and skipped, and user keeps
                // whatever the previous row produced.
                while (cursor.moveToNext()) {
                    try {
                        long userId = cursor.getLong(cursor
                                .getColumnIndex("userID"));
                        user = readUser(cursor, userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } finally {
            dbHelper.unlockRead();
        }
        return user;
    }

    
    
    /**
     * Chooses one column from the text. All digits searches userPhone and also userNumber, any
     * Chinese character searches userName, and anything else searches userPinyin. Each is a
     * substring match capped at 20 rows, using the same instr-then-LIKE fallback as
     * searchUserByPhone. Null or empty text returns null; otherwise a list, possibly empty, comes
     * back. Rows are built in readUser, so cached Contacts are refreshed in place.
     */
    public final List<Contact> searchUsers(String text) {
        Cursor cursor = null;
        List<Contact> users = null;
        boolean phone = false;
        boolean chinese = false;

        if (text == null || text.length() == 0)
            return null;

        
        
        

        
        // The digit test uses the untrimmed text. ' 138' with a leading space is therefore not a
        // phone search and falls through to the pinyin column, still including the space.
        phone = TextUtils.isDigitsOnly(text);

        // any Chinese character means the name itself is searched, otherwise its pinyin
        if (!phone) {
            char[] chArray = text.trim().toCharArray();
            for (char ch : chArray) {
                if (Pinyin.isChinese(ch)) {
                    chinese = true;
                    break;
                }
            }
        }

        users = new ArrayList<>();
        
        UserDBHelper dbHelper = getDbHelper();

        dbHelper.lockRead();
        try {
            SQLiteDatabase db = dbHelper.openReadableDatabase();
            try {
                text = text.replace("'", "").replace("\"", "");
                String sql = "select * from user";
                String sqlLike = "select * from user";
                String column;
                if (phone) {
                    column = "userPhone";
                } else {
                    if (chinese) {
                        column = "userName";
                    } else {
                        column = "userPinyin";
                    }
                }

                // Only the column name, one of the three fixed choices above, is written into the
                // SQL text; the search text always goes in as a bound argument.
                String where = " where instr(" + column + ",?) > 0 ";
                String whereLike = " where " + column + " like ? ";
                String likeText = "%" + text + "%";
                String[] args;
                String[] argsLike;
                // A phone search binds the text twice, once for each of its two match terms.
                if (phone) {
                    where += " or instr(userNumber,?) > 0 ";
                    whereLike += " or userNumber like ? ";
                    args = new String[] { text, text };
                    argsLike = new String[] { likeText, likeText };
                } else {
                    args = new String[] { text };
                    argsLike = new String[] { likeText };
                }

                sql += where + " limit 20";
                sqlLike += whereLike + " limit 20";

                if (instrSupported) {
                    try {
                        cursor = db.rawQuery(sql, args);
                    } catch (SQLiteException ex) {
                        instrSupported = false;
                        cursor = null;
                    }
                }

                if (!instrSupported) {
                    cursor = db.rawQuery(sqlLike, argsLike);
                }

                // A row that throws while being read is logged and left out of the list, so the
                // list can be shorter than the number of matching rows.
                while (cursor.moveToNext()) {
                    try {
                        long userId = cursor.getLong(cursor
                                .getColumnIndex("userID"));
                        Contact user = readUser(cursor, userId);
                        users.add(user);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } finally {
            dbHelper.unlockRead();
        }
        return users;
    }

    /**
     * Builds a Contact from the cursor's current row. It reuses the cached object for userId when
     * there is one, so every holder of that Contact sees the new values. Plain columns are copied
     * first. Then the userInfo JSON, when present, can replace the background image and position
     * and fills in the extra profile fields, and the userStates JSON array rebuilds clientStates.
     * Last, the dirty flags are cleared and the online set is updated.
     */
    @NonNull
    private Contact readUser(Cursor cursor, long userId) {
        Contact user = getUserById(userId, false);
        if (user == null) {
            user = new Contact();
            user.userId = userId;
        }

        user.setName(cursor.getString(cursor.getColumnIndex("userName")));
        // The userPhone column holds a key string. parseKey splits it here, and bindUser rebuilds
        // it with toKeyString when saving.
        user.parseKey(cursor.getString(cursor.getColumnIndex("userPhone")));
        user.setNamePinyin(cursor.getString(cursor
                .getColumnIndex("userPinyin")));
        // userNumber becomes the Contact's timestamp; bindUser writes timestamp back to the same
        // column.
        user.setTimestamp(cursor.getLong(cursor.getColumnIndex("userNumber")));
        user.setPhotoId(cursor.getString(cursor.getColumnIndex("userPhoto")));
        user.backgroundImage = cursor.getString(cursor
                .getColumnIndex("userBGImage"));
        user.setSex(Contact.Gender.valueOf(cursor.getInt(cursor
                .getColumnIndex("userSex"))));
        
        user.setSignature(cursor.getString(cursor.getColumnIndex("userSign")));
        user.setMotto(cursor.getString(cursor
                .getColumnIndex("userCompanySign")));
        user.setPosition(cursor.getDouble(cursor
                .getColumnIndex("userPosition")));

        String userInfo = cursor.getString(cursor.getColumnIndex("userInfo"));
        // A null or empty userInfo leaves the profile fields as they were. Malformed JSON is
        // logged, and any fields set before the failure keep their new values.
        if (userInfo != null && userInfo.length() != 0) {
            try {
                JSONObject profile = JSON.parseObject(userInfo);
                if (profile != null) {
                    // When a key is missing, background image, username, position, birthday and
                    // remark keep their current values, but groupId resets to 0 and sortString to
                    // an empty string.
                    user.backgroundImage = profile.containsKey("BGImage") ? profile
                            .getString("BGImage") : user.backgroundImage;
                    user.username = profile.containsKey("username") ? profile
                            .getString("username") : user.username;
                    user.position = profile.containsKey("position") ? profile
                            .getDouble("position") : user.position;
                    user.birthday = profile.containsKey("birthday") ? profile
                            .getDate("birthday") : user.birthday;
                    user.groupId = profile.containsKey("groupID") ? profile
                            .getLong("groupID") : 0L;
                    
                    
                    
                    
                    user.remark = profile.containsKey("remark") ? profile
                            .getString("remark") : user.remark;
                    
                    user.sortString = (profile.containsKey("sortString")) ? profile
                            .getString("sortString") : "";
                    // companyDuties is a JSON string nested inside the profile. A null parse
                    // result or a JSONException gives an empty JSONObject, so the field is never
                    // null after the profile parses.
                    String duties = profile.containsKey("companyDuties") ? profile
                            .getString("companyDuties") : "";
                    JSONObject json = null;
                    
                    try {
                        json = JSON.parseObject(duties);
                        if (json == null) {
                            json = new JSONObject();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        json = new JSONObject();
                    }
                    
                    user.companyDuties = json;
                    // Holds the MD5 of the raw userInfo text. bindUser compares this stored value
                    // with the value left after it calls toProfileJson.
                    user.profileHash = HashUtils.md5(userInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String states = cursor.getString(cursor.getColumnIndex("userStates"));
        
        // Old states are cleared first, so a row with empty userStates leaves the list empty
        // rather than holding previous entries.
        if (user.clientStates != null) {
            user.clientStates.clear();
        }

        if (states != null && states.length() != 0) {
            try {
                JSONArray array = JSON.parseArray(states);
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        // The list is created only when the array has at least one entry, so a
                        // Contact with no list and an empty array keeps null.
                        if (user.clientStates == null)
                            user.clientStates = new ArrayList<>();

                        ClientStatus status = new ClientStatus();
                        JSONObject jobj = array.getJSONObject(i);
                        status.setClientType(ClientStatus.ClientType
                                .valueOf(jobj.getIntValue("clientType")));
                        status.setOsType(ClientStatus.OsType.valueOf(jobj
                                .getIntValue("osType")));
                        status.setStateType(ClientStatus.StateType.valueOf(jobj
                                .getIntValue("stateType")));
                        user.clientStates.add(status);
                    }
                    // Set only when the array parses. An empty or malformed userStates value
                    // leaves the previous hash unchanged.
                    user.clientStatesHash = HashUtils.md5(states);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The object now matches its row. bindUser will skip it unless something marks a field
        // dirty or one of the hashes changes.
        user.timestampDirty = false;
        user.photoDirty = false;
        user.sexDirty = false;
        user.displayDirty = false;
        user.nameDirty = false;
        user.pinyinDirty = false;
        user.positionDirty = false;
        user.distanceChanged = false;
        
        OnlineUserManager.getInstance().updateOnlineSet(user);
        return user;
    }

    /**
     * Queues the rows to be written in one transaction. The callback, if non-null, runs on the
     * Handler's thread afterwards.
     */
    public final void saveContacts(List<UserRow> contacts, Callback callback) {
        SaveContactsTask task = new SaveContactsTask(contacts, callback);
        executor.execute(task);
    }

    /**
     * Binds one UserRow to the 11 placeholders of the SaveContactsTask statement and executes it.
     * All 11 are rebound for each row, so no value carries over from the previous row on the
     * reused statement. openID is the MD5 of the decimal user id, for example md5("42") for user
     * 42. Phone, pinyin and company sign are merged into one string by joinFields for placeholder
     * 7. A null row is skipped.
     */
    private static void bindContact(UserRow contact, SQLiteStatement stmt) {
        if (contact == null)
            return;

        stmt.bindLong(1, contact.userId); 
        stmt.bindString(2, HashUtils.md5(String.valueOf(contact.userId))); 
        stmt.bindLong(3, contact.number); 
        stmt.bindLong(4, contact.sex.value()); 
        stmt.bindString(5, contact.photo); 
        stmt.bindString(6, contact.name); 
        stmt.bindString(7,
                Contact.joinFields(contact.phone, contact.pinyin,
                        contact.companySign)); 
        stmt.bindString(8, contact.sign); 
        stmt.bindString(9, contact.bgImage); 
        stmt.bindDouble(10, contact.position); 
        stmt.bindDouble(11, contact.level); 
        stmt.execute();
    }

    /**
     * Queues the Contacts to be written in one transaction. Unchanged ones are skipped by
     * bindUser.
     */
    public final void saveUsers(List<Contact> users, Callback callback) {
        SaveUsersTask task = new SaveUsersTask(users, callback);
        executor.execute(task);
    }

    /**
     * Queues a single Contact to be written without a callback.
     */
    public final void saveUserAsync(Contact user) {
        SaveUserTask task = new SaveUserTask(user);
        executor.execute(task);
    }

    /**
     * Binds a Contact to the 14 placeholders of the SaveUsersTask statement and executes it, but
     * only when some dirty flag is set or either hash changed. In the statement's column order,
     * timestamp goes to userNumber, toKeyString to userPhone, and distance to userLevel. After the
     * write, the name, pinyin, display, sex, photo and timestamp flags are cleared, and the online
     * set is updated.
     */
    private static void bindUser(Contact user, SQLiteStatement stmt) {
        if (user == null)
            return;

        String oldClientHash = user.clientStatesHash;
        String oldInfoHash = user.profileHash;
        // Both JSON conversions run before the check, because the check compares the hashes saved
        // above with the values left after these calls.
        String states = user.getClientStatesJson();
        String info = user.toProfileJson();

        // nothing changed since the last load or save
        if (!(user.nameDirty || user.pinyinDirty || user.displayDirty
                || user.sexDirty || user.photoDirty || user.timestampDirty
                || user.positionDirty || user.distanceChanged
                || !oldClientHash.equals(user.clientStatesHash) || !oldInfoHash
                .equals(user.profileHash)))
            return;

        
        

        stmt.bindLong(1, user.userId); 
        stmt.bindString(2, user.getDisplayId()); 
        stmt.bindLong(3, user.timestamp); 
        stmt.bindLong(4, user.getSex().value()); 
        stmt.bindString(5, user.getPhotoId()); 
        stmt.bindString(6, info); 
        stmt.bindString(7, user.getName()); 
        stmt.bindString(8, user.toKeyString()); 
        stmt.bindString(9, user.getNamePinyin()); 
        stmt.bindString(10, user.getSignature()); 
        stmt.bindString(11, user.getMotto()); 
        stmt.bindDouble(12, user.position); 
        stmt.bindDouble(13, user.distance); 
        stmt.bindString(14, states); 
        stmt.execute();

        user.nameDirty = false;
        user.pinyinDirty = false;
        user.displayDirty = false;
        user.sexDirty = false;
        user.photoDirty = false;
        user.timestampDirty = false;

        OnlineUserManager.getInstance().updateOnlineSet(user);
    }

    /**
     * UserRow is an inner class, so it needs an enclosing UserCache instance to be created.
     */
    private UserRow newUserRow() {
        return new UserRow();
    }

    /**
     * Sets userStates to an empty string on every row under the write lock. readUser then yields
     * an empty clientStates list for each user.
     */
    private final class ClearUserStatesTask extends AsyncDbTask<Void> {
        
        private Callback callback;
        
        ClearUserStatesTask(Callback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground() {
            UserDBHelper dbHelper = getDbHelper();

            ContentValues values = new ContentValues();

            values.put("userStates", "");

            dbHelper.lockWrite();
            try {
                SQLiteDatabase db = dbHelper.openWritableDatabase();
                db.update("user", values, null, null);
            } finally {
                dbHelper.unlockWrite();
            }
            return null;
        }

        @Override
        protected void onPostExecute() {
            if (callback != null)
                callback.onDone();
        }
    }

    
    

    /**
     * Writes every row through one compiled REPLACE statement inside a single transaction. In
     * SQLite, a row that conflicts on a unique key is replaced rather than rejected. The raw list
     * is cast to UserRow as it is iterated.
     */
    private final class SaveContactsTask extends AsyncDbTask<Void> {
        
        private Callback callback;
        
        private List contacts;

        SaveContactsTask(List users, Callback callback) {
            this.contacts = users;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground() {
            UserDBHelper dbHelper = getDbHelper();
            // The write lock is held from here on; the finally below ends the transaction and then
            // releases it.
            SQLiteDatabase db = openWritableLocked(dbHelper);

            String sql = "replace into user (userID,openID,userNumber,userSex,userPhoto,userName,userPhone,userPinyin,userCompanySign,userPosition,userLevel) values (?,?,?,?,?,?,?,?,?,?,?)";

            db.beginTransaction();
            try {
                SQLiteStatement stmt = db.compileStatement(sql);
                for (UserRow contact : (List<UserRow>) contacts) {
                    bindContact(contact, stmt);
                }
                stmt.close();
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
                dbHelper.unlockWrite();
            }
            return null;
        }

        @Override
        protected void onPostExecute() {
            if (callback != null)
                callback.onDone();
        }
    }

    /**
     * Takes the helper's write lock and opens its database for writing; if the open fails, the
     * lock is released before the error goes on. The caller releases the lock when done.
     */
    private static SQLiteDatabase openWritableLocked(UserDBHelper dbHelper) {
        dbHelper.lockWrite();
        try {
            return dbHelper.openWritableDatabase();
        } catch (RuntimeException e) {
            dbHelper.unlockWrite();
            throw e;
        }
    }

    /**
     * Works like SaveContactsTask but uses the 14-column statement filled by bindUser, so Contacts
     * with nothing changed cost no write.
     */
    private final class SaveUsersTask extends AsyncDbTask<Void> {
        
        private List users;
        
        private Callback callback;

        SaveUsersTask(List users, Callback callback) {
            this.users = users;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground() {
            UserDBHelper dbHelper = getDbHelper();
            SQLiteDatabase db = openWritableLocked(dbHelper);

            String sql = "replace into user (userID,openID,userNumber,userSex,userPhoto,userInfo,userName,userPhone,userPinyin,userSign,userCompanySign,userPosition,userLevel,userStates) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            db.beginTransaction();
            try {
                SQLiteStatement stmt = db.compileStatement(sql);
                for (Contact contact : (List<Contact>) users) {
                    bindUser(contact, stmt);
                }
                stmt.close();
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
                dbHelper.unlockWrite();
            }
            return null;
        }

        @Override
        protected void onPostExecute() {
            if (callback != null)
                callback.onDone();
        }
    }

    /**
     * Writes one Contact without a transaction. It takes the write lock first and opens the
     * database inside the try, so the lock is released even if opening fails.
     */
    public final class SaveUserTask extends AsyncDbTask<Void> {
        
        private Contact contact;
        
        private Callback callback;

        public SaveUserTask(Contact contact) {
            this.contact = contact;
        }

        @Override
        protected Void doInBackground() {
            UserDBHelper dbHelper = getDbHelper();
            dbHelper.lockWrite();

            String sql = "replace into user (userID,openID,userNumber,userSex,userPhoto,userInfo,userName,userPhone,userPinyin,userSign,userCompanySign,userPosition,userLevel,userStates) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            try {
                SQLiteDatabase db = dbHelper.openWritableDatabase();
                SQLiteStatement stmt = db.compileStatement(sql);
                // A null contact still compiles and closes the statement, but writes nothing.
                if (contact != null)
                    bindUser(contact, stmt);
                stmt.close();
            } finally {
                dbHelper.unlockWrite();
            }
            return null;
        }

        @Override
        protected void onPostExecute() {
            if (callback != null)
                callback.onDone();
        }
    }
}
