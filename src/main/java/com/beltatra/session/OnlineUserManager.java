/*
 * Keeps the process-wide singleton that turns server JSON into cached Contact objects and tracks
 * which user ids are online. Lookups and saves go through UserCache. fromProfileJson fills a
 * Contact's profile fields, and applyStatusJson passes the per-client status array to applyStates,
 * which merges it into the contact before saveUser queues it for storage. saveUser does nothing
 * while beginBatch calls outnumber endBatch calls, and saveUserAsync also skips a Contact that is
 * in its own batch. The onlineUserIds set is the StateStore payload: save serializes it to a
 * private file after moving the previous file aside, and load reads the first readable of three
 * candidate files.
 */
package com.beltatra.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.data.UserCache;
import com.beltatra.data.UserDBHelper;
import com.beltatra.model.AppConfig;
import com.beltatra.model.ClientStatus;
import com.beltatra.model.ClientStatus.ClientType;
import com.beltatra.model.ClientStatus.OsType;
import com.beltatra.model.ClientStatus.StateType;
import com.beltatra.model.Contact;
import com.beltatra.model.Contact.Gender;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

final public class OnlineUserManager implements StateStore {

    /**
     * Eager singleton; the public context field must be assigned before getHelper, buildFileName
     * or backupFile run, since each of them calls into it.
     */
    private static OnlineUserManager instance = new OnlineUserManager();

    public static OnlineUserManager getInstance() {
        return instance;
    }

    private OnlineUserManager() {
    }

    public Context context;

    private void setContext(Context val) {
        context = val;
    }

    // region Cache: users

    private AtomicInteger pauseCount = new AtomicInteger(0);

    /**
     * Nesting counter: each beginBatch needs one matching endBatch, and saveUser stays disabled
     * until the count is back to zero; the AtomicInteger lets threads change it concurrently.
     */
    public void beginBatch() {
        pauseCount.incrementAndGet();
        return;
    }

    public void endBatch() {
        pauseCount.decrementAndGet();
        return;
    }

    private UserDBHelper dbHelper;

    /**
     * The cached helper is reused only while its name equals the current login server URL and its
     * owner equals the logged-in user id; a change to either builds a new helper for that server
     * and account.
     */
    private UserDBHelper getHelper() {
        if (dbHelper == null
                || !dbHelper.name.equals(AppConfig.getLoginServerUrl(context))
                || dbHelper.ownerId != LoginInformation.getInstance().userId) {
            dbHelper = new UserDBHelper(context, AppConfig.getLoginServerUrl(context), LoginInformation.getInstance().userId);
        }
        return dbHelper;
    }

    private static String encodeUid(long uid) {
        return HashUtils.md5(String.valueOf(uid));
    }

    private static boolean containsUid(long uid) {
        return UserCache.getInstance().hasUser(uid);
    }

    private static void flushPending() {
        UserCache.getInstance().clearUserStatesAsync();
    }

    private static void saveUserAsync(Contact user) {
        // Contacts with a null or empty name are never queued, and neither is a contact in the
        // middle of its own beginBatch/endBatch update.
        if (user == null || user.getName() == null || user.getName().length() == 0)
            return;
        if (user.inBatch())
            return;

        UserCache.getInstance().saveUserAsync(user);
    }

    private static Contact loadUserByUid(long uid) {
        return UserCache.getInstance().queryUserById(uid);
    }

    private static Contact loadUserByKey(String key) {
        return UserCache.getInstance().queryUserByOpenId(key);
    }

    static Contact findUser(String Name) {
        if (Name == null || Name.length() == 0)
            return null;
        return UserCache.getInstance().searchUserByPhone(Name);
    }

    public static List<Contact> listUsers(String query)  {
        if (query == null || query.length() == 0)
            return null;
        return UserCache.getInstance().searchUsers(query);
    }

    public void saveUser(Contact user) {
        // While a manager-level batch is open the save is dropped, not deferred: endBatch only
        // decrements the counter and replays nothing.
        if (pauseCount.get() > 0)
            return;
        saveUserAsync(user);
    }

    private static Contact findUserByName(String Name) {
        if (Name == null || Name.length() == 0)
            return null;
        return UserCache.getInstance().searchUserByPhone(Name);
    }

    public static Contact loadUserByName(final String userName, Boolean createIfNeeded) {
        return UserCache.getInstance().getUserByOpenId(userName, createIfNeeded);
    }

    public static Contact getUser(String userName) {
        // A null name becomes an empty string and creation is requested.
        return loadUserByName(userName == null ? "" : userName, true);
    }

    public static Contact loadUser(Long userId, boolean forceLoad, boolean createIfNeeded) {
        return UserCache.getInstance().getUserOrPlaceholder(userId, forceLoad, createIfNeeded);
    }

    private static Contact loadUserDefault(Long userId, boolean forceLoad) {
        return loadUser(userId, forceLoad, true);
    }

    public static void clearCaches() {
        UserCache.getInstance().evictAllCaches();
    }

    // endregion

    public static Contact fromProfileJson(JSONObject profileObj) {
        Contact user = null;
        try {
            // Loads with forceLoad and creation on, so an unknown UID still yields a contact to
            // fill. UID and Number are read without a containsKey check, unlike the optional
            // fields, which fall back to an empty string, Gender.UNKNOWN, 0 or -1 when their key
            // is missing.
            user = loadUserDefault(profileObj.getLong("UID"), true);
            user.beginBatch(); // no saving while updating props...
            try {
                user.setTimestamp(profileObj.getLong("Number"));

                user.setName(profileObj.getString("DisplayName"));
                user.setNamePinyin(profileObj.containsKey("Py") ? profileObj.getString("Py") : "");
                user.setAlias(profileObj.containsKey("Mobile") ? profileObj.getString("Mobile") : "");
                user.setPhotoId(profileObj.containsKey("Photo") ? profileObj.getString("Photo") : "");
                user.setSignature(profileObj.containsKey("Sign") ? profileObj.getString("Sign") : "");
                user.setRemark(profileObj.containsKey("Remark") ? profileObj.getString("Remark") : "");

                user.setSex(profileObj.containsKey("Sex") ? Gender.valueOf(profileObj.getIntValue("Sex")) : Gender.UNKNOWN);
                user.setNamePinyin(profileObj.containsKey("Py") ? profileObj.getString("Py") : "");
                user.setAlias(profileObj.containsKey("Mobile") ? profileObj.getString("Mobile") : "");
                user.setNickname(profileObj.containsKey("Tel") ? profileObj.getString("Tel") : "");
                user.setRealName(profileObj.containsKey("Cornet") ? profileObj.getString("Cornet") : "");
                user.setPosition(profileObj.containsKey("Position") ? profileObj.getDouble("Position") : 0);
                user.groupId = profileObj.containsKey("GroupID") ? profileObj.getLong("GroupID") : -1;
                user.setDistance(profileObj.containsKey("LevelNumber") ? profileObj.getLong("LevelNumber") : 0.0);
            } finally {
                // endBatch sits in finally so that a failing setter cannot leave the contact stuck
                // in batch mode.
                user.endBatch();
            }
        } catch (JSONException e) {
            // On a parse error the contact is returned filled only as far as parsing got, or null
            // if the UID lookup itself threw.
            e.printStackTrace();
            return user;
        }

        return user;
    }

    public static Contact applyStatusJson(JSONObject statusObj) {
        Contact user = null;
        try {
            // Without forceLoad; a null lookup result is returned at once.
            user = loadUserDefault(statusObj.getLong("U"), false);
            if (user == null)
                return user;
            // Status for the logged-in user is also applied to the MY_DEVICE_USER_ID contact, and
            // applyStates then trims that contact's list to PC clients.
            if (user.getUserId() == LoginInformation.getInstance().getCurrentUser().getUserId()) {
                Contact myDevice = loadUserDefault(ContactManager.MY_DEVICE_USER_ID, true);
                applyStates(statusObj, myDevice);
            }

            // Both branches return the user, so the result is null only on a JSONException or when
            // the lookup found no contact.
            if (applyStates(statusObj, user)) {
                return user;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return user;
    }

    private boolean isOnline(Long id) {
        return onlineUserIds.contains(id);
    }

    public void updateOnlineSet(Contact user) {
        Long uid = new Long(user.getUserId());
        if (!user.isOnline() && onlineUserIds.contains(uid)) {
            onlineUserIds.remove(uid);
        } else if (user.isOnline() && !onlineUserIds.contains(uid)) {
            onlineUserIds.add(uid);
        }
    }

    /**
     * Rebuilds the contact's client-state list from the array under "S" and queues a save; returns
     * true only when that array is empty. Each entry replaces any existing entry with the same
     * client type. OFFLINE entries only remove, and HIDDEN entries are kept only for the
     * MY_DEVICE_USER_ID contact. Example: [ONLINE/PC, OFFLINE/PC] first adds the PC entry, then
     * the second entry finds it by client type, removes it and adds nothing, leaving the list
     * empty.
     */
    private static boolean applyStates(JSONObject statusObj, Contact user) throws JSONException {
        // Clearing first makes the result depend only on this message, not on earlier states.
        user.getClientStates().clear();
        //client states
        String clientStatsObj = "S";
        JSONArray states = statusObj.getJSONArray(clientStatsObj);
        if (states.size() == 0) {
            // sortString is reset to null on both exit paths, after the state list has been
            // replaced.
            user.sortString = null;
            instance.saveUser(user);
            return true;
        }
        for (int i = 0; i < states.size(); i++) {
            JSONObject osStateObj = states.getJSONObject(i);
            ClientStatus status = new ClientStatus();
            status.setStateType(StateType.valueOf(osStateObj.getIntValue("S")));
            status.setOsType(OsType.valueOf(osStateObj.getIntValue("O")));
            status.setClientType(ClientType.valueOf(osStateObj.getIntValue("C")));

            // Shortcut for an empty list: a visible state is added without searching, while an
            // OFFLINE or HIDDEN state falls to the search below, which finds nothing in an empty
            // list.
            if (user.getClientStates().size() == 0 &&
                    status.getStateType() != ClientStatus.StateType.OFFLINE &&
                    status.getStateType() != ClientStatus.StateType.HIDDEN) {
                user.getClientStates().add(status);
            } else {
                boolean found = false;
                for (ClientStatus existingStatus : user.getClientStates()) {
                    if (existingStatus.getClientType() != status.getClientType())
                        continue;

                    found = true;
                    user.getClientStates().remove(existingStatus);
                    // never add offline
                    if (status.getStateType() != ClientStatus.StateType.OFFLINE) {
                        if (status.getStateType() != ClientStatus.StateType.HIDDEN || user.getUserId() == ContactManager.MY_DEVICE_USER_ID) {
                            user.getClientStates().add(status);
                        }
                    }
                    // Breaking right after the removal keeps the for-each iterator from advancing
                    // over the changed list.
                    break;
                }
                if (!found && status.getStateType() != ClientStatus.StateType.OFFLINE &&
                        (status.getStateType() != ClientStatus.StateType.HIDDEN || user.getUserId() == ContactManager.MY_DEVICE_USER_ID)) {
                    user.getClientStates().add(status);
                }
            }
        }
        // For the own-device contact only PC clients survive, and a hidden PC client is shown as
        // ONLINE. Iterating backwards lets remove(i) run without skipping the element after the
        // removed one.
        if (user.getUserId() == ContactManager.MY_DEVICE_USER_ID) {
            for (int i = user.getClientStates().size() - 1; i >= 0; i--) {
                ClientStatus existingStatus = user.getClientStates().get(i);
                if (existingStatus.getClientType() != ClientType.PC) {
                    user.getClientStates().remove(i);

                } else if (existingStatus.getStateType() == ClientStatus.StateType.HIDDEN) {
                    existingStatus.setStateType(ClientStatus.StateType.ONLINE);
                }
            }
        }
        user.sortString = null;
        instance.saveUser(user);
        return false;
    }

    // region SharedPreferences

    public static void refreshAllUsers() {
        // Clears the remark on every contact still reachable through the cache's weak references;
        // entries whose referent has been collected are passed over.
        UserCache cache = UserCache.getInstance();
        for(int i=0; i< cache.weakUsers.size(); i++){
            WeakReference<Contact> ref = cache.weakUsers.valueAt(i);
            if(ref != null && ref.get() != null){
                Contact u = ref.get();
                u.setRemark("");
                continue;
            }
        }
    }

    public Set<Long> onlineUserIds = new HashSet<Long>(100);

    private static final String STATE_ONLINE_USERS_FILENAME = "onlineUsers.bin";
    private static final String STATE_FILE_BACKUP = ".backup";

    /**
     * Scopes the file to server pair and account, for example "<md5 of
     * loginUrl_serverUrl>_42_onlineUsers.bin" for user id 42, so different logins never share a
     * file.
     */
    private String buildFileName(String fileName) {
        String userId = String.valueOf(LoginInformation.getInstance().getUserId());
        String serverUrl = ApiHelper.getInstance().serverUrl;

        return HashUtils.md5(AppConfig.getLoginServerUrl(context) + "_" + serverUrl)
                + "_" + userId + "_" + fileName;

    }

    /**
     * Deleting an existing backup first leaves the name free for renameTo, so only one previous
     * copy is ever kept.
     */
    private void backupFile(String fileName) {
        // backup old file
        File currentFile = new File(context.getFilesDir() + "/" + buildFileName(fileName));
        if (currentFile.exists()) {
            final File backupFile = new File(currentFile.getAbsoluteFile() + STATE_FILE_BACKUP);
            if (backupFile.exists()) {
                backupFile.delete();
            }
            currentFile.renameTo(backupFile);
        }

    }

    @Override
    public boolean save(SharedPreferences preferences, Context context) {
        SharedPreferences.Editor editor = preferences.edit();
        try {
            // The previous file is renamed to the backup name before openFileOutput creates the
            // new one, so load can fall back to the backup if this write fails partway.
            backupFile(OnlineUserManager.STATE_ONLINE_USERS_FILENAME);
            FileOutputStream stream = context.openFileOutput(this.buildFileName(OnlineUserManager.STATE_ONLINE_USERS_FILENAME), Context.MODE_PRIVATE);
            final ObjectOutputStream objectStream = new ObjectOutputStream(stream);
            objectStream.writeObject(this.onlineUserIds);
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The editor holds no edits; commit is reached only after the file write succeeded,
        // because any exception returns false first.
        editor.commit();
        return true;
    }

    @Override
    public boolean load(SharedPreferences preferences, Context context) {
        // try the current file, then its backup, then the older file name
        for (int i = 0; i <= 2; i++) {
            FileInputStream stream = null;
            try {
                try {
                    // Index 2 uses the older name "<userId>_onlineUsers.bin" without the server
                    // hash; indexes 0 and 1 use buildFileName, with index 1 adding ".backup".
                    stream = context.openFileInput(i == 2 ?
                            LoginInformation.getInstance().getUserId() + "_" + OnlineUserManager.STATE_ONLINE_USERS_FILENAME

                            : this.buildFileName(OnlineUserManager.STATE_ONLINE_USERS_FILENAME) + (i > 0 ? STATE_FILE_BACKUP : ""));

                    // The first file that opens and deserializes ends the loop; a failure is
                    // logged and the next candidate is tried. If all three fail, the set held
                    // before the call is kept.
                    this.onlineUserIds = (Set<Long>) new ObjectInputStream(stream).readObject();
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Covers a file whose serialized content was null.
        if (this.onlineUserIds == null) {
            onlineUserIds = new HashSet<Long>();
        }
        if (onlineUserIds.size() == 0) {
            // When no online ids are known, the status versions held by ContactManager are reset.
            ContactManager.getInstance().resetStatusVersions();
        }
        return true;
    }

    @Override
    public boolean isReady(SharedPreferences preferences, Context context) {
        // Empties the online set and reports ready whatever the arguments.
        onlineUserIds.clear();
        return true;
    }

    // endregion

}
