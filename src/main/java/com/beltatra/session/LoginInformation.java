package com.beltatra.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.util.InstallationId;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The signed-in user's session as /api/user/GetLoginInfo describes it: the user, the server's URLs
 * and colours, the tabs, the feature settings and the version summary the syncs start from. The
 * last reply is kept in the preferences and parsed again on load.
 */
public final class LoginInformation implements StateStore {

    private static final String STATE_LOGIN_INFO = "LoginInfo_Json";
    private static final String STATE_USER_ID = "LoginInfo_UserID";
    private static final String STATE_IMAGE_KEY = "LoginInfo_ImageKey";
    private static final String STATE_THIRD_PUSH = "LoginInfo_ThirdPush_";

    private static final LoginInformation instance = new LoginInformation();

    public interface Listener {
        void onLoginInfoLoaded(boolean success);

        void onLoginCompleted();

        void onUserInfoChanged();

        void onMeMenusChanged();

        void onContactsMenusChanged();

        void onSettingsChanged();

        void onAppsChanged();

        void onTabsChanged();

        void onConfigChanged();

        void onPasswordChanged(String password);

        boolean canUseCache();
    }

    public enum ThirdPushType {
        HUAWEI, XIAOMI, OPPO
    }

    /**
     * The current user's uploaded background image: reset, fill, then commit.
     */
    public final class UploadState {
        public String imageKey;

        public void reset() {
            imageKey = null;
        }

        public void commit() {
            Contact user = getCurrentUser();
            user.backgroundImage = imageKey == null ? "" : imageKey;
            OnlineUserManager.getInstance().saveUser(user);
            if (listener != null)
                listener.onUserInfoChanged();
        }
    }

    public Context context;
    public Listener listener;
    public long userId;
    /**
     * True while the app session is signed in; Weex app logins need it.
     */
    public boolean signed;
    public int teamCount;
    public long companyId;
    public String notifyHost = "";
    public int notifyPort;
    public String photoUrl = "";
    public String resourceUrl = "";
    public String cloudDriveUrl = "";
    public String appDriveUrl = "";
    public String qrCodeUrl = "";
    public String filePreviewUrl = "";
    public String viewOfficeExtension = "";
    public String resumptionUrl = "";
    public String homepageUrl = "";
    public String orgAuthUrl = "";
    public boolean photoShowColor;
    public int manColor;
    public int womanColor;
    public long tabsVersion = -1;
    public String tabsJson = "[]";
    public boolean extendedInfoEnabled;
    public boolean orgMode;
    public boolean momentsEnabled;
    public boolean momentsTagsEnabled;
    public boolean callEnabled;
    public boolean locationEnabled;
    public String subscriptionLabel = "";
    /**
     * The version summary of the last reply, for MessageManager.syncMessages,
     * ContactManager.refreshIfChanged and AppManager.checkVersions.
     */
    public JSONObject versions = new JSONObject();
    /**
     * When the last reply was parsed, 0 before any.
     */
    public long lastSyncTime;

    private boolean discussionEnabled;
    private boolean organizationEnabled;
    private boolean addFriendEnabled;
    private boolean tabsChanged;
    private JSONObject reply;
    private final UploadState uploadState = new UploadState();
    private final HashMap<ThirdPushType, String> thirdPushStates = new HashMap<>();
    private DebounceTask refreshTask;
    private boolean refreshForce;
    private final ReentrantLock syncLock = new ReentrantLock();
    /**
     * While set (during a call), scheduled refreshes are skipped; change it under lock().
     */
    public boolean paused;

    private LoginInformation() {
    }

    public static LoginInformation getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Contact getCurrentUser() {
        return OnlineUserManager.loadUser(userId, false, true);
    }

    public boolean isDiscussionEnabled() {
        return discussionEnabled;
    }

    public boolean isOrganizationEnabled() {
        return organizationEnabled;
    }

    public boolean isAddFriendEnabled() {
        return addFriendEnabled;
    }

    public String getResumptionUrl() {
        return resumptionUrl;
    }

    public String getHomepageUrl() {
        return homepageUrl;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public String getResourceUrl(String name) {
        return resourceUrl + name;
    }

    /**
     * A stored file key, e.g. a photo or "teams/7/photos/<md5>.jpg", as a URL on the file server.
     */
    public String buildPhotoUrl(String key) {
        return photoUrl + key;
    }

    /**
     * Adds this installation's GUID and the session token to a download URL, signed with the token
     * key over the file name.
     */
    public static String appendGuidParams(String url, String file) {
        ApiHelper api = ApiHelper.getInstance();
        String guid = InstallationId.getInstallationId(getInstance().context);
        String md5 = HashUtils.md5(String.format("%s+%d+%s+%s", api.tokenId, api.tokenKey, FileUtils.encodeName(file), guid));
        return url + (url.contains("?") ? "&" : "?") + "tokenID=" + Uri.encode(api.tokenId) + "&guid=" + guid + "&md5=" + md5;
    }

    public UploadState getUploadState() {
        return uploadState;
    }

    public void setThirdPushState(ThirdPushType type, String token) {
        thirdPushStates.put(type, token);
        if (listener != null)
            listener.onSettingsChanged();
    }

    /**
     * Copies a GetLoginInfo reply into the fields. The listener hears of a changed user, settings
     * or configuration; a changed tabs version is told by fetchTabs.
     */
    final void parse(JSONObject obj, boolean notify) {
        JSONObject old = reply == null ? new JSONObject() : reply;
        reply = obj;
        lastSyncTime = System.currentTimeMillis();
        if (obj.containsKey("User"))
            userId = OnlineUserManager.fromProfileJson(obj.getJSONObject("User")).userId;
        teamCount = obj.getIntValue("TeamCount");
        companyId = obj.getLongValue("CompanyID");
        notifyHost = string(obj, "NotifyHost");
        notifyPort = obj.getIntValue("NotifyPort");
        photoUrl = string(obj, "PhotoUrl");
        resourceUrl = string(obj, "ResourceUrl");
        cloudDriveUrl = string(obj, "CloudDriveUrl");
        appDriveUrl = string(obj, "AppDriveUrl");
        qrCodeUrl = string(obj, "QrCodeUrl");
        filePreviewUrl = string(obj, "FilePreviewUrl");
        viewOfficeExtension = string(obj, "ViewOfficeExtension");
        resumptionUrl = string(obj, "ResumptionUrl");
        homepageUrl = string(obj, "HomepageUrl");
        orgAuthUrl = string(obj, "OrgAuthUrl");
        photoShowColor = obj.getBooleanValue("PhotoShowColor");
        manColor = obj.getIntValue("ManColor");
        womanColor = obj.getIntValue("WomanColor");
        long tabsVer = obj.containsKey("TabsVer") ? obj.getLongValue("TabsVer") : -1;
        tabsChanged = tabsVer != tabsVersion;
        tabsVersion = tabsVer;
        tabsJson = obj.containsKey("Tabs") ? obj.getJSONArray("Tabs").toJSONString() : "[]";
        JSONObject settings = obj.containsKey("Settings") ? obj.getJSONObject("Settings") : new JSONObject();
        discussionEnabled = settings.getBooleanValue("Discussion");
        organizationEnabled = settings.getBooleanValue("Organization");
        addFriendEnabled = settings.getBooleanValue("AddFriend");
        extendedInfoEnabled = settings.getBooleanValue("ExtendedInfo");
        orgMode = settings.getBooleanValue("OrgMode");
        momentsEnabled = settings.getBooleanValue("Moments");
        momentsTagsEnabled = settings.getBooleanValue("MomentsTags");
        callEnabled = settings.getBooleanValue("Call");
        locationEnabled = settings.getBooleanValue("Location");
        subscriptionLabel = string(settings, "SubscriptionLabel");
        versions = obj.containsKey("Versions") ? obj.getJSONObject("Versions") : new JSONObject();
        if (!notify || listener == null)
            return;
        if (!String.valueOf(obj.get("User")).equals(String.valueOf(old.get("User"))))
            listener.onUserInfoChanged();
        if (!String.valueOf(obj.get("Settings")).equals(String.valueOf(old.get("Settings"))))
            listener.onSettingsChanged();
        if (!sameConfig(obj, old))
            listener.onConfigChanged();
    }

    private static boolean sameConfig(JSONObject a, JSONObject b) {
        for (String key : a.keySet()) {
            if (!key.equals("User") && !key.equals("Settings") && !key.equals("Versions") && !key.equals("Tabs")
                    && !String.valueOf(a.get(key)).equals(String.valueOf(b.get(key))))
                return false;
        }
        return true;
    }

    private static String string(JSONObject obj, String key) {
        String value = obj.getString(key);
        return value == null ? "" : value;
    }

    /**
     * Tells the listener when the last reply brought another tabs version.
     */
    public void fetchTabs() {
        if (tabsChanged && listener != null) {
            tabsChanged = false;
            listener.onTabsChanged();
        }
    }

    /**
     * Fetches unread messages from the version summary; with signIn the listener is then told that
     * the login info is loaded, which completes the sign-in.
     */
    public void refreshUnread(boolean signIn) {
        syncMessages(versions);
        if (signIn && listener != null)
            listener.onLoginInfoLoaded(true);
    }

    /**
     * Starts the message fetches a version summary calls for.
     */
    public static void syncMessages(JSONObject v) {
        MessageManager.getInstance().syncMessages(v.getLongValue("UserLastID"), v.getLongValue("UserLastStatusID"),
                v.getLongValue("UnreadUsersVer"), v.getLongValue("TMV"), v.getLongValue("TeamLastStatusID"),
                v.getLongValue("AppLastID"), v.getLongValue("AppLastStatusID"), v.getLongValue("UnreadAppsVer"));
    }

    /**
     * Asks for the login info again; its reply refreshes what changed.
     */
    public void refreshUserData(boolean force) {
        ApiHelper.getInstance().addRequest("/api/user/GetLoginInfo", null, !force, false, new GetLoginInfoRequest(this));
    }

    /**
     * refreshUserData after delayMs; calls within the delay are merged into one.
     */
    public void refresh(int delayMs, boolean force) {
        refreshForce = force;
        if (refreshTask == null) {
            refreshTask = new DebounceTask() {
                @Override
                protected void onTriggered() {
                    if (!paused)
                        refreshUserData(refreshForce);
                }
            };
        }
        refreshTask.schedule(delayMs);
    }

    public void lock() {
        syncLock.lock();
    }

    public void unlock() {
        syncLock.unlock();
    }

    /**
     * Logs the signed-in user into an app; the reply goes to the callback as the server sent it.
     */
    public void tryLogin(long appId, ApiHelper.ResultCallback callback) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("AppID", appId);
        ApiHelper.getInstance().addRequest("/api/app/Login", params, false, false, callback);
    }

    /**
     * Changes the signed-in user's display name, sex, signature or birthday on the server; once it
     * accepts, the user here changes too and the callback hears the reply.
     */
    public void setName(String name, ApiHelper.ResultCallback callback) {
        updateProfile("DisplayName", name, callback);
    }

    public void setSex(Contact.Gender sex, ApiHelper.ResultCallback callback) {
        updateProfile("Sex", sex.value(), callback);
    }

    public void setSignature(String signature, ApiHelper.ResultCallback callback) {
        updateProfile("Sign", signature, callback);
    }

    public void setBirthday(Date birthday, ApiHelper.ResultCallback callback) {
        updateProfile("Birthday", birthday, callback);
    }

    private void updateProfile(final String key, final Object value, final ApiHelper.ResultCallback callback) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put(key, value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format((Date) value) : value);
        ApiHelper.getInstance().addRequest("/api/User/UpdateProfile", params, false, false, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int statusCode, JSONObject result) {
                if (success) {
                    Contact user = getCurrentUser();
                    if (value instanceof Date)
                        user.setBirthday((Date) value);
                    else if (key.equals("Sex"))
                        user.setSex(Contact.Gender.valueOf((Integer) value));
                    else if (key.equals("Sign"))
                        user.setSignature((String) value);
                    else
                        user.setName((String) value);
                    saveUser(user);
                }
                return callback == null || callback.onResult(success, statusCode, result);
            }
        });
    }

    /**
     * Uploads a head image file (named after its content) as the signed-in user's photo.
     */
    public void uploadHeadImage(String fileHash, String filePath, final ApiHelper.ResultCallback callback) {
        final String fileName = new File(filePath).getName();
        ApiHelper.getInstance().addUploadTask(0L, false, "", fileHash, null, fileName, null, filePath, null,
                ApiHelper.UploadType.HEADIMAGE, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int statusCode, JSONObject result) {
                if (success) {
                    Contact user = getCurrentUser();
                    user.setPhotoId(fileName);
                    saveUser(user);
                }
                return callback == null || callback.onResult(success, statusCode, result);
            }
        });
    }

    private void saveUser(Contact user) {
        OnlineUserManager.getInstance().saveUser(user);
        if (listener != null)
            listener.onUserInfoChanged();
    }

    /**
     * Asks for the tip shown above a user's or team's profile (reply: text, bg_color, color,
     * showTime, url); force skips the duplicate check of a request already queued.
     */
    public void loadChatTip(Message2.ChatKind kind, long targetId, boolean force, ApiHelper.ResultCallback callback) {
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("Type", kind.value());
        params.put("Target", targetId);
        ApiHelper.getInstance().addRequest("/api/Message/GetChatTip", params, !force, false, callback);
    }

    @Override
    public boolean load(SharedPreferences prefs, Context context) {
        userId = prefs.getLong(STATE_USER_ID, 0);
        uploadState.imageKey = prefs.getString(STATE_IMAGE_KEY, null);
        for (ThirdPushType type : ThirdPushType.values()) {
            String token = prefs.getString(STATE_THIRD_PUSH + type.name(), null);
            if (token != null)
                thirdPushStates.put(type, token);
        }
        JSONObject obj = JSON.parseObject(prefs.getString(STATE_LOGIN_INFO, null));
        if (obj != null)
            parse(obj, false);
        return true;
    }

    @Override
    public boolean save(SharedPreferences prefs, Context context) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(STATE_USER_ID, userId);
        editor.putString(STATE_IMAGE_KEY, uploadState.imageKey);
        for (ThirdPushType type : thirdPushStates.keySet())
            editor.putString(STATE_THIRD_PUSH + type.name(), thirdPushStates.get(type));
        editor.putString(STATE_LOGIN_INFO, reply == null ? null : reply.toJSONString());
        editor.commit();
        return true;
    }

    /**
     * Forgets the session's login info, as after signing out.
     */
    @Override
    public boolean isReady(SharedPreferences prefs, Context context) {
        signed = false;
        reply = null;
        versions = new JSONObject();
        tabsVersion = -1;
        lastSyncTime = 0;
        return true;
    }
}
