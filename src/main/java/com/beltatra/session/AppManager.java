/*
 * Keeps the user's app list, subscriptions and two badge maps in one shared instance, refreshes
 * each from the server by version number, and saves them between runs. Each fetch sends the last
 * stored version. Its callback does nothing more when the server returns that same version;
 * otherwise it replaces the whole collection, stores the new version and tells the registered
 * Listener. checkVersions compares versions passed in from outside and starts only the fetches
 * whose version differs, and a replaced app list is followed by a badge fetch. load restores what
 * save wrote, and any version left at -1 makes the next differing check fetch that part again.
 */
package com.beltatra.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.HashUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

public final class AppManager implements StateStore {
    /**
     * Callbacks the fetch and badge methods call. onAppsChanged follows a replaced app or
     * subscription list, onBadgeChanged fires once per listed app whose stored badge string
     * changed, and onBadgesChanged follows any badge update.
     */
    public interface Listener {
        void onAppsChanged();
        void onBadgeChanged(AppInfo appInfo);
        void onBadgesChanged();
    }

    /**
     * Ids 1, 196 and 197 are matched against entries from the server list; the negative ids belong
     * to entries built locally by the lazy getters below, so they cannot clash with a server id at
     * or above zero.
     */
    public static final long SYSTEM_APP_ID_SYSTEM = 1;
    public static final long SYSTEM_APP_ID_NEW_TEAM = 196;
    public static final long SYSTEM_APP_ID_NEW_FRIEND = 197;
    public static final long SYSTEM_APP_ID_MOMENTS = -2;
    public static final long SYSTEM_APP_ID_SCAN_QR = -1;
    public static final long SYSTEM_APP_ID_MARKET = -3;

    /**
     * Keys in SharedPreferences and file-name suffixes used by save and load; getStateFileName
     * prefixes each file suffix per server and user.
     */
    private static final String STATE_APP_LIST_VERSION = "appsListVersion";
    private static final String STATE_SUBSCRIPTIONS_VERSION = "subscriptionsVersion";
    private static final String STATE_APP_BADGES_VERSION = "appsBadgesVersion";
    private static final String STATE_APP_MOMENT_PUSH_APP_ID = "appsMomentPushAppId";
    private static final String STATE_APPS_FILENAME = "apps.bin";
    private static final String STATE_SUBSCRIPTIONS_FILENAME = "subscriptions.bin";
    private static final String STATE_BADGES_FILENAME = "badges.bin";
    private static final String STATE_API_BADGES_FILENAME = "apiBadges.bin";

    /**
     * Created eagerly when the class loads, so getInstance never returns null; every caller shares
     * the same lists and maps.
     */
    private static AppManager INSTANCE = new AppManager();
    /**
     * Used for string resources, for openFileOutput in save and for building state file names; it
     * must be set before getScanQrApp, getMarketApp, getMomentsApp, getPhoto or getStateFileName
     * are first called.
     */
    @Setter(AccessLevel.PRIVATE)
    public Context context;
    private AppManager() {
    }
    public static AppManager getInstance() {
        return INSTANCE;
    }

    /**
     * At most one listener is held; every notification checks it for null first, so leaving it
     * unset only skips the callbacks.
     */
    @Setter(AccessLevel.PRIVATE)
    @Getter(AccessLevel.PRIVATE)
    public Listener listener;

    /**
     * Replaced wholesale by fetchSubscriptions and load; getApp searches it after apps, so an id
     * present in both lists resolves to the apps entry.
     */
    @Getter(AccessLevel.PRIVATE)
    public ArrayList<AppInfo> subscriptions = new ArrayList<>();

    /**
     * Versions sent with the matching fetch; -1 means no known version, and save, load and isReady
     * set -1 to force the next differing check to fetch again.
     */
    long appsListVersion;
    long appsBadgesVersion;

    /**
     * App whose name, icon and config override the moments entry in getMomentsApp; load defaults
     * it to -1, which the check there skips.
     */
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    public long momentPushAppId;

    /**
     * Order is kept as the server sent it, and fetchBadges sends the ids in this order.
     */
    @Getter(AccessLevel.PRIVATE)
    private ArrayList<AppInfo> apps = new ArrayList<>();
    /**
     * App id to plain badge text, filled by fetchAppBadges and setBadgeAndNotify; getBadge prefers
     * a non-empty value here over apiBadges.
     */
    private HashMap<Long, String> badges = new HashMap<>();

    /**
     * App id to a JSON string with the keys badge, photo_type, photo and open_id, as written by
     * setBadgeAndNotify or received from fetchBadges.
     */
    public HashMap<Long, String> apiBadges = new HashMap<>();

    private AppInfo scanQrApp;
    /**
     * Built on first call and then reused, so later changes to the string resources or locale do
     * not reach an entry already built.
     */
    public final AppInfo getScanQrApp(){
        if (scanQrApp == null) {
            scanQrApp = new AppInfo();
            scanQrApp.setId(SYSTEM_APP_ID_SCAN_QR);
            scanQrApp.setName(context.getString(R.string.app_scan_qr_name));
            scanQrApp.setTitle(context.getString(R.string.app_scan_qr_tag));
        }
        return scanQrApp;
    }

    public AppInfo marketApp;
    /**
     * Same lazy pattern as getScanQrApp, with the market id and strings.
     */
    private AppInfo getMarketApp(){
        if (marketApp == null) {
            marketApp = new AppInfo();
            marketApp.setId(SYSTEM_APP_ID_MARKET);
            marketApp.setName(context.getString(R.string.app_market_name));
            marketApp.setTitle(context.getString(R.string.app_market_tag));
        }
        return marketApp;
    }
    long subscriptionsVersion;
    private AppInfo systemApp;
    /**
     * Only the id is set, so name and title stay at AppInfo defaults; getApp returns this entry
     * for id 1 instead of the server's copy.
     */
    private AppInfo getSystemApp(){
        if (systemApp == null) {
            systemApp = new AppInfo();
            systemApp.setId(SYSTEM_APP_ID_SYSTEM);
        }
        return systemApp;
    }
    private AppInfo momentsApp;
    /**
     * The entry is built once, but the override below runs on each call. Once a pushed app has
     * been found, its name stays on the entry even if later calls no longer find that app.
     */
    public final AppInfo getMomentsApp(){
        if (momentsApp == null) {
            momentsApp = new AppInfo();
            momentsApp.setId(SYSTEM_APP_ID_MOMENTS);
            momentsApp.setName(context.getString(R.string.app_moments_name));
            momentsApp.setTitle(context.getString(R.string.app_moments_tag));
            momentsApp.setIconVersion(0);
        }
        // A negative id, including the -1 default from load, skips the lookup; an id not found in
        // apps or subscriptions leaves the last values in place.
        if (momentPushAppId >= 0) {
            AppInfo app = getApp(momentPushAppId);
            if (app != null) {
                momentsApp.setName(app.getName());
                momentsApp.setIconVersion(app.getIconVersion());
                momentsApp.setConfig(app.getConfig());
            }
        }
        return momentsApp;
    }

    /**
     * The listener is told even when fromJson returned null and nothing was added.
     */
    private void addSubscription(JSONObject j) {
        AppInfo app = AppManager.fromJson(j);
        if (app != null) {
            this.subscriptions.add(app);
        }
        if (listener != null) {
            listener.onAppsChanged();
        }
    }

    /**
     * Writes the same keys fromJson reads, so its output can be parsed back; app type and system
     * type must be non-null, since value() is called on them.
     */
    public static String toJson(AppInfo app) {
        JSONObject j = new JSONObject();
        j.put("ID", app.getId());
        j.put("Name", app.getName());
        j.put("Title", app.getTitle());
        j.put("IconVer", app.getIconVersion());
        j.put("AppType", app.getAppType().value());
        j.put("SystemType", app.getSystemType().value());
        j.put("Encrypted", app.isEncrypted());
        j.put("Config", app.getConfig());
        return j.toJSONString();
    }

    /**
     * Title and Encrypted are optional and default to an empty string and false. A JSONException
     * from any other key is caught and yields null, so callers must check the result. The Config
     * string passes through applyAddressMapping before it is stored.
     */
    public static AppInfo fromJson(JSONObject j) {
        AppInfo app = new AppInfo();
        try {
            app.setId(j.getLong("ID"));
            app.setName(j.getString("Name"));
            app.setTitle(j.containsKey("Title") ? j.getString("Title") : "");
            app.setIconVersion(j.getLong("IconVer"));
            app.setAppType(AppInfo.AppType.valueOf(j.getIntValue("AppType")));
            app.setSystemType(AppInfo.SystemType.valueOf(j.getIntValue("SystemType")));
            app.setEncrypted(j.containsKey("Encrypted") ? j.getBoolean("Encrypted") : false);
            app.setConfig(Authorizer.getInstance().applyAddressMapping(j.getString("Config")));
        } catch (JSONException e) {
            e.printStackTrace();
            app = null;
        }
        return app;
    }

    /**
     * Returns a new list, so callers can change it without touching apps. The argument is unboxed
     * and must not be null. Id 1 is always left out; ids 196 and 197 are left out only when
     * includeSystem is false.
     */
    public final ArrayList<AppInfo> getVisibleApps(Boolean includeSystem) {
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        for (AppInfo app: this.apps) {
            if (app.getId() == SYSTEM_APP_ID_SYSTEM) {
                continue;
            }
            if (!includeSystem && (app.getId() == SYSTEM_APP_ID_NEW_FRIEND || app.getId() == SYSTEM_APP_ID_NEW_TEAM)) {
                continue;
            }
            apps.add(app);
        }
        return apps;
    }

    /**
     * Relies on AppInfo's equals, since ArrayList.contains uses it; null gives false without a
     * lookup.
     */
    public final boolean isSubscribed(AppInfo appInfo) {
        return appInfo != null && this.subscriptions.contains(appInfo);
    }

    /**
     * Looks up an app by id: the system app, then the app list, then the subscriptions.
     */
    public final AppInfo getApp(long id) {
        if (id == SYSTEM_APP_ID_SYSTEM) {
            return getSystemApp();
        }
        for (AppInfo a : this.apps) {
            if (a.getId() == id) {
                return a;
            }
        }
        // Reached only when no entry in apps has the id, so the app list wins over subscriptions.
        for (AppInfo a : this.subscriptions) {
            if (a.getId() == id) {
                return a;
            }
        }
        return null;
    }

    /**
     * Empty plain text in badges falls through to apiBadges. A stored badge of "." comes back as a
     * single space, and any other non-empty badge is returned as is. For example, no badges entry
     * and an apiBadges value of {"badge":"."} return " ", while neither map holding the id returns
     * "".
     */
    public final String getBadge(AppInfo app) {
        if (this.badges != null && this.badges.containsKey(app.getId()) && this.badges.get(app.getId()).length() > 0) {
            return this.badges.get(app.getId());
        }
        if (this.apiBadges != null && this.apiBadges.containsKey(app.getId())) {
            JSONObject j = JSON.parseObject(this.apiBadges.get(app.getId()));
            if (j != null && j.containsKey("badge") && j.getString("badge").length() > 0) {
                if (j.getString("badge").equals(".")) {
                    return " ";
                }
                return j.getString("badge");
            }
        }
        return "";
    }

    /**
     * The photo_type value picks the source: 0 returns the mapped photo address, and 1 returns the
     * avatar file URI of the user loaded by the stored open_id. Any other type, a missing key or
     * no entry returns "".
     */
    public final String getPhoto(AppInfo app) {
        if (this.apiBadges != null && this.apiBadges.containsKey(app.getId())) {
            JSONObject j = JSON.parseObject(this.apiBadges.get(app.getId()));
            if (j != null && j.containsKey("photo_type")) {
                if (j.getInteger("photo_type") == 0) {
                    return Authorizer.getInstance().applyAddressMapping(j.getString("photo"));
                } else if (j.getInteger("photo_type") == 1) {
                    context.getApplicationContext();
                    IMClientApplication.getOnlineUserManager();
                    return OnlineUserManager.loadUserByName(j.getString("open_id"), true).getAvatarFileUri(context, false);
                }
            }
        }
        return "";
    }

    /**
     * True only when the stored JSON for the app has photo_type 1, the case in which getPhoto
     * resolves an avatar through open_id.
     */
    private boolean hasOpenIdPhoto(AppInfo app) {
        if (this.apiBadges != null && this.apiBadges.containsKey(app.getId())) {
            JSONObject j = JSON.parseObject(this.apiBadges.get(app.getId()));
            if (j != null && j.containsKey("photo_type") && j.getInteger("photo_type") == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as setBadgeAndNotify with notify true, so the listener always hears onBadgesChanged.
     */
    public final void setBadge(AppInfo app, String text, String url, boolean isUrl) {
        setBadgeAndNotify(app, text, url, isUrl, true);
    }

    /**
     * text must be non-null, since its length is read. Empty text removes the plain badge but
     * still rewrites the apiBadges entry with an empty badge.
     */
    public final void setBadgeAndNotify(AppInfo app, String text, String url, boolean isUrl, boolean notify) {
        if (this.badges == null) {
            this.badges = new HashMap<Long, String>();
        }
        if (text.length() > 0) {
            this.badges.put(app.getId(), text);
        } else if (this.badges.containsKey(app.getId())) {
            this.badges.remove(app.getId());
        }

        if (this.apiBadges == null) {
            this.apiBadges = new HashMap<Long, String>();
        }
        JSONObject j;
        // The existing JSON is merged, not replaced, so keys set by an earlier call stay unless
        // overwritten below.
        if (this.apiBadges.containsKey(app.getId())) {
            j = JSON.parseObject(this.apiBadges.get(app.getId()));
        }
        else {
            j = new JSONObject();
        }

        j.put("badge", text);
        // A non-empty url with isUrl true stores photo_type 0 and photo, and with isUrl false
        // stores photo_type 1 and open_id, both mapped. A null or empty url stores photo_type -1,
        // which getPhoto turns into "" while any old photo or open_id key stays in the JSON.
        if (url != null && url.length() != 0) {
            if (isUrl) {
                j.put("photo_type", 0);
                j.put("photo", Authorizer.getInstance().applyAddressMapping(url));
            } else {
                j.put("photo_type", 1);
                j.put("open_id", Authorizer.getInstance().applyAddressMapping(url));
            }
        } else {
            j.put("photo_type", -1);
        }
        // Stored as a string and parsed again on each read by getBadge, getPhoto and
        // hasOpenIdPhoto.
        this.apiBadges.put(app.getId(), j.toJSONString());

        if (notify && listener != null) {
            listener.onBadgesChanged();
        }
    }

    /**
     * Asks for badges of every app in the current list, with the ids sent as one JSON array
     * string. No version is sent, so each success replaces apiBadges completely.
     */
    public final void fetchBadges() {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        JSONArray appIds = new JSONArray();
        for (AppInfo app: this.apps) {
            appIds.add(app.getId());
        }
        params.put("AppIDs", appIds.toJSONString());
        ApiHelper.getInstance().addRequest("/api/App/GetBadges", params, true, false, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int status, JSONObject response) {
                if (success && response != null) {
                    response.toString();
                    DebugLog.d();
                    try {
                        // The old map is kept only to find which apps changed; the new map is
                        // built in its place before any listener call.
                        HashMap<Long, String> oldBadges = AppManager.this.apiBadges;
                        AppManager.this.apiBadges = new HashMap<Long, String>();
                        for (String s : response.keySet()) {
                            // Response keys are decimal app ids. Each value is stored through
                            // getString, so an object value is kept as its JSON text for later
                            // parsing.
                            AppManager.this.apiBadges.put(Long.parseLong(s), response.getString(s));
                        }

                        // Per-app callbacks need a non-empty old map, so the first load after an
                        // empty state only gives onBadgesChanged. An app is compared by its whole
                        // stored string, and an id missing from one side counts as "".
                        if (oldBadges != null && oldBadges.size() > 0) {
                            for (AppInfo app : AppManager.this.apps) {
                                String oldText = oldBadges.containsKey(app.getId()) ? oldBadges.get(app.getId()): "";
                                String newText = AppManager.this.apiBadges.containsKey(app.getId()) ? AppManager.this.apiBadges.get(app.getId()) : "";
                                if (!oldText.equals(newText)) {
                                    if (AppManager.this.listener != null) {
                                        AppManager.this.listener.onBadgeChanged(app);
                                    }
                                }
                            }
                        }

                        if (AppManager.this.listener != null) {
                            AppManager.this.listener.onBadgesChanged();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Fetches plain badge text by version. Unlike fetchBadges, it keeps the old map when the
     * server version equals the stored one.
     */
    public final void fetchAppBadges() {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("Ver", this.appsBadgesVersion);
        ApiHelper.getInstance().addRequest("/api/User/GetAppBadges", params, true, false, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int status, JSONObject response) {
                if (success && response != null) {
                    response.toString();
                    DebugLog.d();
                    try {
                        long version = response.getLong("Ver");
                        if (version == AppManager.this.appsBadgesVersion) {
                            return true;
                        }
                        // The map is replaced even when the response has no Badges key, which
                        // clears every plain badge.
                        HashMap<Long, String> oldBadges = AppManager.this.badges;
                        AppManager.this.badges = new HashMap<Long, String>();
                        if (response.containsKey("Badges")) {
                            JSONObject badges = response.getJSONObject("Badges");
                            for (String s : badges.keySet()) {
                                AppManager.this.badges.put(Long.parseLong(s), badges.getString(s));
                            }
                        }
                        if (oldBadges != null && oldBadges.size() > 0) {
                            for (AppInfo app : AppManager.this.apps) {
                                String oldText = oldBadges.containsKey(app.getId()) ? oldBadges.get(app.getId()): "";
                                String newText = AppManager.this.badges.containsKey(app.getId()) ? AppManager.this.badges.get(app.getId()) : "";
                                if (!oldText.equals(newText)) {
                                    if (AppManager.this.listener != null) {
                                        AppManager.this.listener.onBadgeChanged(app);
                                    }
                                }
                            }
                        }

                        // The version is stored only after the new map is in place, so a
                        // JSONException above leaves the old version and the next differing check
                        // fetches again.
                        AppManager.this.appsBadgesVersion = version;
                        if (AppManager.this.listener != null) {
                            AppManager.this.listener.onBadgesChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * A forced refresh sets the version to -1 before sending, so the server's version differs
     * unless it also returns -1. The same flag is passed on to addRequest.
     */
    public final void fetchSubscriptions(boolean forceRefresh) {
        if (forceRefresh) {
            this.subscriptionsVersion = -1;
        }
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("Ver", this.subscriptionsVersion);
        ApiHelper.getInstance().addRequest("/api/User/GetSubscriptions", params, true, forceRefresh, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int status, JSONObject response) {
                if (success && response != null) {
                    response.toString();
                    DebugLog.d();
                    // beginUpdate is paired with endUpdate in the finally block, so the early
                    // return for an unchanged version and a JSONException both still end the
                    // update.
                    RecentMessageStore.getInstance().beginUpdate();
                    try {
                        long version = response.getLong("Ver");
                        if (version == AppManager.this.subscriptionsVersion) {
                            return true;
                        }
                        // Without an Apps key the list, the version and the listener are left
                        // unchanged, so a later differing check asks again.
                        if (response.containsKey("Apps")) {
                            JSONArray appsJson = response.getJSONArray("Apps");
                            AppManager.this.subscriptions.clear();
                            for (int i = 0; i < appsJson.size(); i++) {
                                AppInfo appInfo = AppManager.fromJson(appsJson.getJSONObject(i));
                                if (appInfo != null) {
                                    AppManager.this.subscriptions.add(appInfo);
                                }
                                // A WEEX subscription that isReady reports as not ready gets its
                                // package download started, with no callback.
                                if (appInfo != null && appInfo.getAppType() == AppInfo.AppType.WEEX && !appInfo.isReady()) {
                                    appInfo.downloadZip(null);
                                }
                            }
                            AppManager.this.subscriptionsVersion = version;
                            if (AppManager.this.listener != null) {
                                AppManager.this.listener.onAppsChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    } finally {
                        RecentMessageStore.getInstance().endUpdate();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Same version handling as fetchSubscriptions, plus LOCAL_VERSION sent as LocalVersion.
     */
    public final void fetchApps(boolean forceRefresh) {
        if (forceRefresh) {
            this.appsListVersion = -1;
        }
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("Ver", this.appsListVersion);
        params.put("LocalVersion", LOCAL_VERSION);
        ApiHelper.getInstance().addRequest("/api/User/GetApps", params, true, forceRefresh, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int status, JSONObject response) {
                if (success && response != null) {
                    response.toString();
                    DebugLog.d();
                    RecentMessageStore.getInstance().beginUpdate();
                    try {
                        long version = response.getLong("Ver");
                        if (version == AppManager.this.appsListVersion) {
                            return true;
                        }
                        if (response.containsKey("Apps")) {
                            JSONArray appsJson = response.getJSONArray("Apps");
                            // The list is cleared before parsing, so entries that fromJson rejects
                            // are dropped rather than kept from the old list.
                            AppManager.this.apps.clear();
                            for (int i = 0; i < appsJson.size(); i++) {
                                AppInfo appInfo = AppManager.fromJson(appsJson.getJSONObject(i));
                                if (appInfo != null) {
                                    AppManager.this.apps.add(appInfo);
                                }

                                if (appInfo != null && appInfo.getId() == AppManager.SYSTEM_APP_ID_NEW_FRIEND) {
                                    appInfo.isReady();
                                }
                                if (appInfo != null && appInfo.getAppType() == AppInfo.AppType.WEEX) {
                                    appInfo.isReady();
                                }
                            }
                            AppManager.this.appsListVersion = version;
                            if (AppManager.this.listener != null) {
                                AppManager.this.listener.onAppsChanged();
                            }
                            // Runs after the new list is in place, so the badge request carries
                            // the new ids.
                            AppManager.this.fetchBadges();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    } finally {
                        RecentMessageStore.getInstance().endUpdate();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Each of the three versions is checked on its own, and only the ones that differ start a
     * non-forced fetch. With all three stored at -1, any other values start all three.
     */
    public final void checkVersions(long appsVersion, long badgesVersion, long subscriptionVersion) {
        if (this.appsListVersion != appsVersion) {
            fetchApps(false);
        }
        if (subscriptionsVersion != subscriptionVersion) {
            fetchSubscriptions(false);
        }

        if (this.appsBadgesVersion != badgesVersion) {
            fetchAppBadges();
        }
    }

    /**
     * Sent with fetchApps as LocalVersion.
     */
    private static final int LOCAL_VERSION = 2;

    /**
     * Combines the HashUtils.md5 of the login server URL and the API server URL with the user id,
     * giving names like "<hash>_42_apps.bin" for user 42. A different server or user therefore
     * reads and writes other files.
     */
    private String getStateFileName(String suffix) {
        return HashUtils.md5(AppConfig.getLoginServerUrl(context) + "_" + ApiHelper.getInstance().serverUrl) + "_" + LoginInformation.getInstance().userId + "_" + suffix;
    }

    @Override
    public final boolean save(SharedPreferences config, Context context) {
        try {
            FileOutputStream output = context.openFileOutput(getStateFileName(STATE_APPS_FILENAME), Context.MODE_PRIVATE);
            ObjectOutputStream obj = new ObjectOutputStream(output);
            obj.writeObject(this.apps);
            output.flush(); output.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The version is reset before it is written to SharedPreferences below, so a failed
            // apps file is saved as -1 and refetched after the next load.
            this.appsListVersion = -1;
        }
        try {
            FileOutputStream output = context.openFileOutput(getStateFileName(STATE_BADGES_FILENAME), Context.MODE_PRIVATE);
            ObjectOutputStream obj = new ObjectOutputStream(output);
            obj.writeObject(this.badges);
            output.flush(); output.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Same reset for the plain badges; a failed apiBadges or subscriptions write leaves
            // its version untouched.
            this.appsBadgesVersion = -1;
        }
        try {
            FileOutputStream output = context.openFileOutput(getStateFileName(STATE_API_BADGES_FILENAME), Context.MODE_PRIVATE);
            ObjectOutputStream obj = new ObjectOutputStream(output);
            obj.writeObject(this.apiBadges);
            output.flush(); output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FileOutputStream output = context.openFileOutput(getStateFileName(STATE_SUBSCRIPTIONS_FILENAME), Context.MODE_PRIVATE);
            ObjectOutputStream obj = new ObjectOutputStream(output);
            obj.writeObject(this.subscriptions);
            output.flush(); output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Versions are written after the files, so resets from failed writes above are the values
        // saved. commit writes synchronously.
        SharedPreferences.Editor e = config.edit();
        e.putLong(STATE_APP_LIST_VERSION, this.appsListVersion);
        e.putLong(STATE_SUBSCRIPTIONS_VERSION, this.subscriptionsVersion);
        e.putLong(STATE_APP_BADGES_VERSION, this.appsBadgesVersion);
        e.putLong(STATE_APP_MOMENT_PUSH_APP_ID, this.momentPushAppId);
        e.commit();
        return true;
    }

    @Override
    public final boolean load(SharedPreferences config, Context context) {
        // The stored versions are read first, so a -1 set in the loops below for a file that could
        // not be loaded stays. A key never saved reads as -1.
        this.appsListVersion = config.getLong(STATE_APP_LIST_VERSION, -1);
        this.appsBadgesVersion = config.getLong(STATE_APP_BADGES_VERSION, -1);
        this.subscriptionsVersion = config.getLong(STATE_SUBSCRIPTIONS_VERSION, -1);
        // The second pass falls back to the older per-user file name.
        for (int i = 0; i <= 1; ++i) {
            // Any exception on the first pass, such as a missing file or a failed cast, moves on
            // to the older name. On the second pass both the app and plain badge versions become
            // -1, and apps keeps its value from before the call.
            FileInputStream input = null;
            try {
                if (i == 1) {
                    input = context.openFileInput(LoginInformation.getInstance().userId + "_" + STATE_APPS_FILENAME);
                } else {
                    input = context.openFileInput(getStateFileName(STATE_APPS_FILENAME));
                }
                ObjectInputStream obj = new ObjectInputStream(input);
                this.apps = (ArrayList<AppInfo>) obj.readObject();
                input.close();
                break;
            } catch (Exception e) {
                try { if (input != null) input.close(); } catch (Exception closeError) { }
                e.printStackTrace();
                DebugLog.event(context, "Apps loadState", e.toString());
                if (i > 0) {
                    this.appsListVersion = -1;
                    this.appsBadgesVersion = -1;
                }
            }
        }
        // A failure on both names sets badges to null and breaks; the null check below turns that
        // into an empty map and resets the plain badge version.
        for (int i = 0; i <= 1; ++i) {
            FileInputStream input = null;
            try {
                if (i == 1) {
                    input = context.openFileInput(LoginInformation.getInstance().userId + "_" + STATE_BADGES_FILENAME);
                } else {
                    input = context.openFileInput(getStateFileName(STATE_BADGES_FILENAME));
                }
                ObjectInputStream obj = new ObjectInputStream(input);
                this.badges = (HashMap<Long, String>) obj.readObject();
                input.close();
                break;
            } catch (Exception e) {
                try { if (input != null) input.close(); } catch (Exception closeError) { }
                e.printStackTrace();
                if (i > 0) {
                    this.badges = null;
                    break;
                }
            }
        }
        // Same fallback for apiBadges; when it ends as null it becomes an empty map below, with no
        // version to reset.
        for (int i = 0; i <= 1; ++i) {
            FileInputStream input = null;
            try {
                if (i == 1) {
                    input = context.openFileInput(LoginInformation.getInstance().userId + "_" + STATE_API_BADGES_FILENAME);
                } else {
                    input = context.openFileInput(getStateFileName(STATE_API_BADGES_FILENAME));
                }
                ObjectInputStream obj = new ObjectInputStream(input);
                this.apiBadges = (HashMap<Long, String>) obj.readObject();
                input.close();
                break;
            } catch (Exception e) {
                try { if (input != null) input.close(); } catch (Exception closeError) { }
                e.printStackTrace();
                if (i > 0) {
                    this.apiBadges = null;
                    break;
                }
            }
        }
        // A failure on both names resets only the subscriptions version, and subscriptions keeps
        // its earlier value.
        for (int i = 0; i <= 1; ++i) {
            FileInputStream input = null;
            try {
                if (i == 1) {
                    input = context.openFileInput(LoginInformation.getInstance().userId + "_" + STATE_SUBSCRIPTIONS_FILENAME);
                } else {
                    input = context.openFileInput(getStateFileName(STATE_SUBSCRIPTIONS_FILENAME));
                }
                ObjectInputStream obj = new ObjectInputStream(input);
                this.subscriptions = (ArrayList<AppInfo>) obj.readObject();
                input.close();
                break;
            } catch (Exception e) {
                try { if (input != null) input.close(); } catch (Exception closeError) { }
                e.printStackTrace();
                DebugLog.event(context, "subscriptions loadState", e.toString());
                if (i > 0) {
                    this.subscriptionsVersion = -1;
                }
            }
        }
        // Read after the files, with -1 when never saved, which getMomentsApp treats as no pushed
        // app.
        this.momentPushAppId = config.getLong(STATE_APP_MOMENT_PUSH_APP_ID, -1);

        // These checks also cover a file that held a null, so after load every collection is
        // non-null.
        if (this.badges == null) {
            this.badges = new HashMap<Long, String>();
            this.appsBadgesVersion = -1;
        }
        if (this.apiBadges == null) {
            this.apiBadges = new HashMap<Long, String>();
        }
        if (this.apps == null) {
            this.apps = new ArrayList<AppInfo>();
        }
        if (this.subscriptions == null) {
            this.subscriptions = new ArrayList<>();
        }

        return true;
    }

    @Override
    public final boolean isReady(SharedPreferences config, Context context) {
        this.appsListVersion = -1;
        this.appsBadgesVersion = -1;
        this.subscriptionsVersion = -1;
        return true;
    }
}
