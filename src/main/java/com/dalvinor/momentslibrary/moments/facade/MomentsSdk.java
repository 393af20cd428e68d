package com.dalvinor.momentslibrary.moments.facade;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.AlertMessage;
import com.dalvinor.momentslibrary.moments.model.AssetItem;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.Menu2;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.moments.store.ApiHelper;
import com.dalvinor.momentslibrary.moments.store.AssetBitmapLoader;
import com.dalvinor.momentslibrary.moments.store.CacheFlushTask;
import com.dalvinor.momentslibrary.moments.store.CommentDatabase;
import com.dalvinor.momentslibrary.moments.store.CommentManager;
import com.dalvinor.momentslibrary.moments.store.CommentSyncCallback;
import com.dalvinor.momentslibrary.moments.store.MessageFetchCallback;
import com.dalvinor.momentslibrary.moments.store.MomentMessageManager;
import com.dalvinor.momentslibrary.moments.store.MomentsConfig;
import com.dalvinor.momentslibrary.moments.store.MomentsManager;
import com.dalvinor.momentslibrary.moments.store.PraiseDatabaseHelper;
import com.dalvinor.momentslibrary.moments.store.PraiseManager;
import com.dalvinor.momentslibrary.moments.store.PraiseSyncCallback;
import com.dalvinor.momentslibrary.moments.store.PraiseSyncTask;
import com.dalvinor.momentslibrary.moments.views.MomentMiniView;
import com.dalvinor.momentslibrary.utils.FileDownloader;
import com.dalvinor.momentslibrary.utils.FileManager;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MomentsSdk {
    public static String ALARM_ACTION = "com.dalvinor.moments.SERVICE_ALARM";
    private static MomentsSdk instance = null;
    public Context context;
    public SdkListener listener;
    public boolean syncEnabled = true;
    public boolean firstRun = true;
    public SdkCallback callback;
    public int coverIcon = R.drawable.ic_cover;
    /**
     * Every broadcast in the filter registered by init runs the same work: a moment sync, then one
     * pass each of pending praise and comment uploads.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public final void onReceive(Context context, Intent intent) {
            getClass().getName();
            new StringBuilder("broadcastReceiver intent = ").append(intent.toString());
            Logger2.rotate();
            MomentsManager.getInstance().syncMoments();
            PraiseManager praiseManager = PraiseManager.getInstance();
            PraiseDatabaseHelper praiseCache = praiseManager.getCache();
            PraiseSyncCallback praiseSyncCallback = new PraiseSyncCallback(praiseManager);
            new PraiseSyncTask(praiseCache, praiseSyncCallback).execute();
            CommentManager commentManager = CommentManager.getInstance();
            CommentDatabase commentCache = commentManager.getStore();
            CommentSyncCallback commentSyncCallback = new CommentSyncCallback(commentManager);
            new CacheFlushTask(commentCache, commentSyncCallback).execute();
        }
    };

    public interface MomentCallback {
        void onLocationSelected(GeoLocation geoLocation);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    public interface SdkCallback {
        void onStart();

        void onStop();
    }

    public interface SdkListener {
        void onEvent();

        void pickImages(Activity activity, int i, TagsCallback tagsCallback);

        void pickLocation(Activity activity, MomentCallback momentCallback);

        void showLocation(Activity activity, GeoLocation geoLocation);

        void showUser(Activity activity, UserInfo userInfo);

        void loadUserInfo(UserInfo userInfo, UploadCallback uploadCallback);

        boolean openLink(Activity activity, LinkAttachment linkAttachment);

        boolean openUrl(Activity activity, String str);

        boolean showImages(Activity activity, ArrayList<String> arrayList, ArrayList<String> arrayList2, int i);
    }

    public interface TagsCallback {
        void onSelected(List<String> list);
    }

    public interface UploadCallback {
        void onResult(String str, String str2, String str3, String str4);
    }

    public static MomentsSdk getInstance() {
        if (instance == null) {
            instance = new MomentsSdk();
        }
        return instance;
    }

    private boolean isSyncEnabled() {
        return this.syncEnabled;
    }

    private void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    private int getCoverIcon() {
        return this.coverIcon;
    }

    private void setCoverIcon(int coverIcon) {
        this.coverIcon = coverIcon;
    }

    private boolean isFirstRun() {
        return this.firstRun;
    }

    /**
     * Keeps the application context, which lives as long as the process, and hands it to every
     * manager singleton. FileManager keeps any context it already has; the others are overwritten.
     */
    public void init(Application application) {
        this.context = application.getApplicationContext();
        this.firstRun = false;
        FileManager fileManager = FileManager.getInstance();
        Context appContext = this.context;
        if (fileManager.mContext == null) {
            fileManager.mContext = appContext;
        }
        ImageLoader.getInstance().context = this.context;
        FileDownloader.getInstance().context = this.context;
        ApiHelper.getInstance().context = this.context;
        MomentsManager.getInstance().context = this.context;
        PraiseManager.getInstance().context = this.context;
        CommentManager.getInstance().context = this.context;
        MomentsConfig.getInstance().context = this.context;
        MomentMessageManager.getInstance().context = this.context;
        AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(ALARM_ACTION);
        // Alarm type 2 is ELAPSED_REALTIME_WAKEUP. 900000 ms is 15 minutes, used both as the first
        // trigger time after boot and as the interval. Being inexact, the system may shift or
        // batch it.
        am.setInexactRepeating(2, 900000L, 900000L, PendingIntent.getBroadcast(this.context, 0, alarmIntent, 0));
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction(ALARM_ACTION);
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        // The receiver is registered at runtime, so the alarm and the other actions are handled
        // only while this process keeps the registration.
        this.context.registerReceiver(this.receiver, filter);
    }

    public static void setRefreshListener(RefreshListener listener) {
        ApiHelper.getInstance().callback = listener;
    }

    /**
     * Adds the item to both the list and the map keyed by name. A repeated name adds a second list
     * entry while the map keeps only the newest item.
     */
    public void cacheUserInfo(String name, String url) {
        AssetBitmapLoader loader = AssetBitmapLoader.getInstance(this.context);
        AssetItem item = new AssetItem(name, url);
        loader.items.add(item);
        loader.itemsByKey.put(name, item);
    }

    public static void onLoginResponse(String data) {
        JSONObject response = JSON.parseObject(data);
        // Only ret 0 is handled; any other response is ignored without notice.
        if (response.containsKey("ret") && response.getInteger("ret").intValue() == 0) {
            String accessToken = response.getJSONObject("data").getString("access_token");
            String baseUrl = response.getJSONObject("data").getString("base_api_url");
            // baseUrl and the access token are set before syncMoments, so the sync runs against
            // this login.
            ApiHelper.getInstance().baseUrl = baseUrl;
            ApiHelper.getInstance().setAccessToken(accessToken);
            MomentsManager.getInstance().syncMoments();
            MomentsConfig.getInstance().saveConfig();
        }
    }

    private static String getCurrentAccount() {
        return MomentsManager.getInstance().getUserOpenId();
    }

    /**
     * Does nothing when accountID is already the current user. accountID must be non-null.
     */
    public static void switchAccount(String accountID) {
        if (!accountID.equals(MomentsManager.getInstance().getUserOpenId())) {
            MomentsConfig cfg = MomentsConfig.getInstance();
            cfg.accountId = accountID;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(cfg.context);
            // Most keys carry the account id as a suffix. The menus, adminOpenIds and userInfo
            // keys below do not, so those values are shared by all accounts.
            cfg.version = preferences.getLong("com.dalvinor.im.moments.config.ver" + cfg.accountId, -1L);
            cfg.momentUrl = preferences.getString("com.dalvinor.im.moments.config.momentUrl" + cfg.accountId, "");
            cfg.coverFile = preferences.getString("com.dalvinor.im.moments.config.coverFile" + cfg.accountId, "");
            cfg.maxMomentCursor = preferences.getLong("com.dalvinor.im.moments.config.maxMomentCursor" + cfg.accountId, 0L);
            cfg.maxMessageCursor = preferences.getLong("com.dalvinor.im.moments.config.maxMessageCursor" + cfg.accountId, 0L);
            String baseUrl = preferences.getString("com.dalvinor.im.moments.config.baseUrl" + cfg.accountId, "");
            ApiHelper.getInstance().baseUrl = baseUrl;
            String accessToken = preferences.getString("com.dalvinor.im.moments.config.accessToken" + cfg.accountId, "");
            ApiHelper.getInstance().setAccessToken(accessToken);
            JSONArray tagArray = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.tags" + cfg.accountId, ""));
            cfg.tags.clear();
            cfg.tagIndex = null;
            if (tagArray != null) {
                for (int i = 0; i < tagArray.size(); i++) {
                    Tag tag = new Tag(tagArray.getJSONObject(i));
                    cfg.tags.add(tag);
                }
            }
            JSONArray menuArray = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.menus", ""));
            cfg.menus.clear();
            if (menuArray != null) {
                for (int i2 = 0; i2 < menuArray.size(); i2++) {
                    Menu2 menu = new Menu2(menuArray.getJSONObject(i2));
                    cfg.menus.add(menu);
                }
            }
            JSONArray adminArray = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.adminOpenIds", ""));
            cfg.adminOpenIds.clear();
            if (adminArray != null) {
                for (int i3 = 0; i3 < adminArray.size(); i3++) {
                    cfg.adminOpenIds.add(adminArray.getString(i3));
                }
            } else {
                // A missing admin list resets version to 0, overriding the stored value.
                cfg.version = 0L;
            }
            JSONArray userInfoArray = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.userInfo", ""));
            cfg.userInfos.clear();
            if (userInfoArray != null) {
                for (int i4 = 0; i4 < userInfoArray.size(); i4++) {
                    MomentsConfig.UserInfo nui = cfg.new UserInfo(userInfoArray.getJSONObject(i4));
                    cfg.userInfos.put(MomentsConfig.UserInfo.userOf(nui).openId, nui);
                }
            }
            // Called while the stored baseUrl and token are still set. Both are cleared at the end
            // of this method.
            cfg.fetchConfig();
            MomentsManager mgr = MomentsManager.getInstance();
            if (mgr.userOpenId == null || !mgr.userOpenId.equals(accountID)) {
                mgr.userOpenId = accountID;
            }
            // The next getCache call sees the new id and opens that account's praise database.
            PraiseManager.getInstance().accountId = accountID;
            CommentManager.getInstance().accountId = accountID;
            MomentMessageManager messageManager = MomentMessageManager.getInstance();
            if (messageManager.userId == null || !messageManager.userId.equals(accountID)) {
                messageManager.userId = accountID;
            }
            // From here on, requests have no base URL or token until onLoginResponse supplies new
            // ones.
            ApiHelper.getInstance().baseUrl = null;
            ApiHelper.getInstance().setAccessToken((String) null);
        }
    }

    /**
     * Prefers the sender of the latest message over the author of the latest moment. Returns null
     * when nothing new exists or neither record is found.
     */
    public final UserInfo getCurrentUser() {
        if (hasNewMessages()) {
            AlertMessage message = MomentMessageManager.getInstance().getMessageDatabase().getLatestMessage();
            if (message != null) {
                return message.user;
            }
        }
        if (hasNewMoments()) {
            Moment moment = MomentsManager.getInstance().getDatabase(null).findLatestMoment();
            if (moment != null) {
                return moment.user;
            }
        }
        return null;
    }

    public static ViewGroup createMiniView(Context context, String newsUUID) {
        return new MomentMiniView(context, newsUUID);
    }

    public final boolean hasNewMoments() {
        if (MomentsManager.getInstance().getUserOpenId() == null) {
            return false;
        }
        long readCursorId = Long.valueOf(MomentsConfig.getInstance().maxMomentCursor);
        long maxCursorId = MomentsManager.getInstance().getMaxCursorId(null);
        getClass().getName();
        new StringBuilder("readCursorId = ").append(readCursorId).append(", maxCursorId = ").append(maxCursorId);
        Logger2.rotate();
        // Also true when there are unread messages, even if no newer moment exists.
        return readCursorId < maxCursorId || hasNewMessages();
    }

    /**
     * Unread means the saved read cursor is below the highest message cursor stored locally. With
     * no message user, the maximum is 0 and the result is false.
     */
    public final boolean hasNewMessages() {
        long maxCursorId;
        if (MomentsManager.getInstance().getUserOpenId() == null) {
            return false;
        }
        Long readCursorId = Long.valueOf(MomentsConfig.getInstance().maxMessageCursor);
        MomentMessageManager manager = MomentMessageManager.getInstance();
        if (manager.userId == null) {
            maxCursorId = 0;
        } else {
            maxCursorId = manager.getMessageDatabase().getMaxCursorId();
        }
        getClass().getName();
        new StringBuilder("readCursorId = ").append(readCursorId).append(", maxCursorId = ").append(maxCursorId);
        Logger2.rotate();
        return readCursorId.longValue() < maxCursorId;
    }

    /**
     * Returns the config's own list, so changes made by the caller change the config.
     */
    public static List<Tag> getTags() {
        return MomentsConfig.getInstance().tags;
    }

    public static void refreshMessages() {
        // Runs only when a user open id is set and non-empty.
        if (MomentsManager.getInstance().getUserOpenId() != null && MomentsManager.getInstance().getUserOpenId().length() != 0) {
            MomentsConfig.getInstance().fetchConfig();
            MomentsManager.getInstance().loadTimeline(null, null);
            MomentMessageManager manager = MomentMessageManager.getInstance();
            HashMap<String, Object> params = new HashMap<>(2);
            // Sends the highest message cursor already stored locally.
            params.put("max_cursor_id", Long.valueOf(manager.getMessageDatabase().getMaxCursorId()));
            ApiHelper.getInstance().request(false, "/news/get_messages", params, new MessageFetchCallback(manager));
        }
    }

    private SdkListener getListener() {
        return this.listener;
    }

    private void setListener(SdkListener listener) {
        this.listener = listener;
    }

    private SdkCallback getCallback() {
        return this.callback;
    }

    private void setCallback(SdkCallback callback) {
        this.callback = callback;
    }
}
