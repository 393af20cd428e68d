/*
 * Holds per-account moments settings: version, more-comments URL, cover file, read cursors, menus,
 * tags, admin open ids and a user-info cache. loadConfig fills these from default
 * SharedPreferences and restores ApiHelper's base URL and access token. It then calls fetchConfig,
 * which replaces the fields only when the server returns a different version. The cursor setters
 * only move forward and defer to a shared DelayedTrigger, which saves, pushes to the server and
 * fires the SDK listener. The context field must be set first, because every preference read and
 * write goes through it.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.Menu2;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.utils.DelayedTrigger;
import com.dalvinor.momentslibrary.utils.FileManager;
import com.dalvinor.momentslibrary.utils.Logger2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MomentsConfig {
    public String accountId; // 用户唯一ID
    public Context context; // 安卓平台本地上下文，用于存储本地数据

    public List<String> adminOpenIds = new ArrayList<>(); // openId列表，以判定是否是管理员
    public long version; // 配置的版本号
    public String momentUrl; // 更多评论页面的URL地址
    public String coverFile; // 朋友圈用户的封面图片名称
    public long maxMomentCursor; // 用户已读的最大朋友圈游标
    public long maxMessageCursor; // 用户已读的最大消息游标
    public List<Menu2> menus = new ArrayList<>();
    public List<Tag> tags = new ArrayList<>();

    private static MomentsConfig instance;

    public static MomentsConfig getInstance() {
        if (instance == null)
            instance = new MomentsConfig();
        return instance;
    }

    ////////////////////////////////////////////////////////////////////////////////
    private void setContext(Context context) { this.context = context; }
    // 从本地加载朋友圈配置相关数据，然后向服务器获取最新配置
    private void loadConfig(String accountId) {
        // The account id is set first because it suffixes most preference keys read below, and
        // saveConfig reuses it later.
        this.accountId = accountId;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // A version that was never stored reads as -1.
        version = preferences.getLong("com.dalvinor.im.moments.config.ver" + accountId, -1);
        momentUrl = preferences.getString("com.dalvinor.im.moments.config.momentUrl" + accountId, "");
        coverFile = preferences.getString("com.dalvinor.im.moments.config.coverFile" + accountId, "");
        maxMomentCursor = preferences.getLong("com.dalvinor.im.moments.config.maxMomentCursor" + accountId, 0);
        maxMessageCursor = preferences.getLong("com.dalvinor.im.moments.config.maxMessageCursor" + accountId, 0);
        // The stored base URL and access token are pushed into the shared ApiHelper, so later
        // requests use this account's values.
        ApiHelper.getInstance().baseUrl = preferences.getString("com.dalvinor.im.moments.config.baseUrl" + accountId, "");
        ApiHelper.getInstance().setAccessToken(preferences.getString("com.dalvinor.im.moments.config.accessToken" + accountId, ""));
        // tag
        JSONArray tagsJson = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.tags" + accountId, ""));
        tags.clear();
        // Clearing the index makes getTag and getTagName rebuild it from the reloaded tags.
        tagIndex = null;
        // When nothing parsable is stored the array is null and the list stays empty.
        if (tagsJson != null) {
            for (int i = 0; i < tagsJson.size(); i++) {
                JSONObject item = tagsJson.getJSONObject(i);
                tags.add(new Tag(item));
            }
        }
        // menu
        JSONArray menusJson = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.menus", ""));
        menus.clear();
        if (menusJson != null) {
            for (int i = 0; i < menusJson.size(); i++) {
                JSONObject item = menusJson.getJSONObject(i);
                menus.add(new Menu2(item));
            }
        }
        // When no admin list can be parsed, version drops to 0, and fetchConfig sends 0 instead of
        // the stored value. Any server version other than 0 then replaces all fields.
        JSONArray adminsJson = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.adminOpenIds", ""));
        adminOpenIds.clear();
        if (adminsJson != null) {
            for (int i = 0; i < adminsJson.size(); i++) {
                adminOpenIds.add(adminsJson.getString(i));
            }
        } else
            version = 0;
        // userInfo
        JSONArray userInfosJson = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.userInfo", ""));
        userInfos.clear();
        if (userInfosJson != null) {
            for (int i = 0; i < userInfosJson.size(); i++) {
                UserInfo item = new UserInfo(userInfosJson.getJSONObject(i));
                // Entries are keyed by the nested user's open id, so a later entry with the same
                // open id replaces an earlier one.
                userInfos.put(UserInfo.userOf(item).openId, item);
            }
        }
        // The server call comes last, so its version check compares against the values just
        // loaded.
        fetchConfig();
    }
    // 判定当前用户是否是朋友圈管理员
    private boolean isAdmin() {
        // Returns false for a null or empty account id. Otherwise it is true only when the account
        // id appears among the admin open ids.
        return accountId != null && accountId.length() > 0 && adminOpenIds.contains(this.accountId);
    }
    // 获取在朋友圈中的定制化菜单列表
    private List<Menu2> getMenus() {
        return menus;
    }
    // 获取在朋友圈中的标签列表
    private List<Tag> getTags() {
        return tags;
    }
    /**
     * Lazy id-to-tag index over tags. It is reset to null whenever tags is replaced and rebuilt on
     * the next lookup.
     */
    public LongSparseArray<Tag> tagIndex = null;
    // 获取某个标签的名称
    private String getTagName(long tagId) {
        // 进行索引优化
        if (tagIndex == null) {
            tagIndex = new LongSparseArray<>(tags.size());
            for (Tag item : tags) {
                tagIndex.put(item.id, item);
            }
        }
        // Checking indexOfKey first separates a missing id, which returns an empty name, from one
        // that is present. With duplicate tag ids, the last tag in the list wins.
        if (tagIndex.indexOfKey(tagId) >= 0) {
            return tagIndex.get(tagId).name;
        }
        return "";
    }
    // 获取某个标签的说明
    public Tag getTag(long tagId) {
        // 进行索引优化
        if (tagIndex == null) {
            tagIndex = new LongSparseArray<>(tags.size());
            for (Tag item : tags) {
                tagIndex.put(item.id, item);
            }
        }
        // Returns null when the id is not in the index.
        if (tagIndex.indexOfKey(tagId) >= 0) {
            return tagIndex.get(tagId);
        }
        return null;
    }
    // 延迟保存并同步配置
    public DelayedTrigger saver = new DelayedTrigger() {
        @Override
        protected void onTrigger() {
            // One trigger is shared by both cursor setters. When it fires, the config is saved
            // locally before being pushed, and the SDK listener is told if one is set.
            saveConfig();
            pushConfig();
            if (MomentsSdk.getInstance().listener != null) {
                MomentsSdk.getInstance().listener.onEvent();
            }
        }
    };
    private long getMaxMessageCursor() { return maxMessageCursor; }
    private void setMaxMessageCursor(long cursor) {
        // Only a larger cursor is accepted, so a stale value never moves it back. With 40 stored,
        // 45 is taken and a later 42 is ignored.
        if (cursor > maxMessageCursor) {
            maxMessageCursor = cursor;
            // The save is handed to the shared saver instead of being run here.
            saver.reset();
            saver.schedule(500); // 0.5 秒同步一次最大状态id
        }
    }

    public void setMaxMomentCursor(long cursor) {
        if (cursor > maxMomentCursor) {
            this.maxMomentCursor = cursor;
            // Same pattern as the message cursor, but with a 1000 ms delay.
            saver.reset();
            saver.schedule(1000); // 1 秒同步一次最大状态id
        }
    }
    private Long getMaxMomentCursor() { return maxMomentCursor; }
    public void setCoverFile(String coverFile) {
        // Unlike the cursors, a cover change is saved and pushed at once, before its image upload
        // starts.
        this.coverFile = coverFile;
        saveConfig();
        pushConfig();
        // 上传封面图片
        if (coverFile != null && coverFile.length() > 0) {
            String path = FileManager.getInstance().getImagePath(coverFile, false);
            ApiHelper.getInstance().upload(path, coverFile, false, new ApiHelper.UploadCallback() {
                @Override
                public void onResult(JSONObject result, boolean success) {

                }

                @Override
                public void onFinish(boolean success) {

                }
            });
        }
    }
    private String getCoverFileValue() {
        // Turns a null cover into an empty string and keeps it, so later reads and saves get a
        // non-null value.
        if (coverFile == null)
            coverFile = "";
        return coverFile;
    }

    /**
     * Receives the user-info entry that UserInfoListener has just cached after a version change.
     */
    public interface UserInfoCallback {
        void onUserInfo(UserInfo userInfo);
    }

    /**
     * One cached user entry with its version, follower flag, cover file and nested user model. It
     * is read from and written to JSON with the same keys (ver, is_follower, file_front_cover,
     * user), so saveConfig and loadConfig round-trip it.
     */
    public final class UserInfo implements Serializable {
        private long version;
        private Boolean follower;
        private String coverFile;
        private com.dalvinor.momentslibrary.moments.model.UserInfo user;

        /**
         * Static accessor for the nested user model, used wherever entries are keyed by open id.
         */
        public static com.dalvinor.momentslibrary.moments.model.UserInfo userOf(UserInfo userInfo) {
            return userInfo.user;
        }
        public com.dalvinor.momentslibrary.moments.model.UserInfo getUser() {
            return user;
        }
        public String getCoverFile() { return coverFile; }
        public UserInfo(JSONObject jsonObject) {
            version = jsonObject.getLong("ver");
            follower = jsonObject.getBoolean("is_follower");
            coverFile = jsonObject.getString("file_front_cover");
            user = new com.dalvinor.momentslibrary.moments.model.UserInfo(jsonObject.getJSONObject("user"));
        }
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ver", version);
            jsonObject.put("is_follower", follower);
            jsonObject.put("file_front_cover", coverFile);
            jsonObject.put("user", user.toJson());
            return jsonObject;
        }
    }

    public HashMap<String, UserInfo> userInfos = new HashMap<>(10); // 所有历史用户信息缓存在这里

    // 获取用户信息，如果已经缓存到了本地，则对缓存的值进行返回，并向网络轮询用户最新变更信息
    // 否则不等网络返回即返回null
    private UserInfo fetchUserInfo(String openId, final UserInfoCallback callback) {
        // Returns at once with the cached entry, or null when there is none. The reply later
        // updates the cache and calls back through UserInfoListener.
        UserInfo userInfo = userInfos.containsKey(openId) ? userInfos.get(openId) : null;

        UserInfo localUserInfo = userInfos.containsKey(openId) ? userInfos.get(openId) : null;
        HashMap<String, Object> map = new HashMap<>(2);
        // Sends 0 when this user is not cached. Otherwise it sends the config-wide version field,
        // which UserInfoListener also compares against.
        map.put("ver", localUserInfo == null ? 0 : version);
        map.put("open_id", openId);

        ApiHelper.getInstance().request(false, "/user/get_info_by_open_id", map, new UserInfoListener(this, callback));

        return userInfo;
    }
    // 刷新指定用户的信息
    private void refreshUserInfo(String openId, final UserInfoCallback callback) {
        // Sends the same request as fetchUserInfo but returns nothing, so only the callback
        // carries any update.
        UserInfo userInfo = userInfos.containsKey(openId) ? userInfos.get(openId) : null;

        HashMap<String, Object> map = new HashMap<>(2);
        map.put("ver", userInfo == null ? 0 : version);
        map.put("open_id", openId);

        ApiHelper.getInstance().request(false, "/user/get_info_by_open_id", map, new UserInfoListener(this, callback));
    }
    // 向朋友圈服务器同步配置，主要是指最大动态游标
    private void pushConfig() {
        HashMap<String, Object> map = new HashMap<>(1);
        // Both read cursors and the cover file go to the server. The reply is ignored, so a failed
        // push is not retried here.
        map.put("read_news_max_cursor_id", maxMomentCursor);
        map.put("read_msg_max_cursor_id", maxMessageCursor);
        map.put("file_front_cover", coverFile);
        MomentsConfig.this.getClass().getName();
        new StringBuilder("set_config read_news_max_cursor_id = ").append(maxMomentCursor);
        Logger2.rotate();
        MomentsConfig.this.getClass().getName();
        new StringBuilder("set_config read_msg_max_cursor_id = ").append(maxMessageCursor);
        Logger2.rotate();

        ApiHelper.getInstance().request(true, "/user/set_config", map, new ApiHelper.UploadCallback() {
            @Override
            public void onResult(JSONObject result, boolean success) { // 对返回结果不关注
            }

            @Override
            public void onFinish(boolean success) {
            }
        });
    }
    // 更新配置，使用 version 作为版本标识，版本未变时不更新
    public void fetchConfig() {
        HashMap<String, Object> map = new HashMap<>(1);
        // Sending the current version lets the reply be checked against it. With 7 stored, a reply
        // of 7 changes nothing, while a reply of 8 replaces every field below.
        map.put("ver", version);
        ApiHelper.getInstance().request(false, "/user/get_config", map, new ApiHelper.UploadCallback() {
            @Override
            public void onFinish(boolean success) {

            }

            @Override
            public void onResult(JSONObject result, boolean success) {
                long newVersion = result.getLong("ver");
                if (newVersion == version)
                    return;
                version = newVersion;
                momentUrl = result.getString("more_comment_url");
                coverFile = result.getString("file_front_cover");
                // A missing cursor key resets that cursor to 0 instead of keeping the local value.
                maxMomentCursor = result.containsKey("read_news_max_cursor_id") ?
                        result.getLong("read_news_max_cursor_id") : 0;
                maxMessageCursor = result.containsKey("read_msg_max_cursor_id") ?
                        result.getLong("read_msg_max_cursor_id") : 0;
                // menu
                JSONArray menusJson = result.getJSONArray("menus");
                menus.clear();
                if (menusJson != null) {
                    for (int i = 0; i < menusJson.size(); i++) {
                        JSONObject item = menusJson.getJSONObject(i);
                        menus.add(new Menu2(item));
                    }
                }
                // tag
                JSONArray tagsJson = result.getJSONArray("tags");
                tags.clear();
                // The index is dropped so tag lookups reflect the new tags.
                tagIndex = null;
                if (tagsJson != null) {
                    for (int i = 0; i < tagsJson.size(); i++) {
                        JSONObject item = tagsJson.getJSONObject(i);
                        tags.add(new Tag(item));
                    }
                }
                // admin
                JSONArray adminsJson = result.getJSONArray("admin_open_ids");
                adminOpenIds.clear();
                if (adminsJson != null) {
                    for (int i = 0; i < adminsJson.size(); i++) {
                        adminOpenIds.add(adminsJson.getString(i));
                    }
                }
                // The user-info cache is left untouched here, and saveConfig writes it back along
                // with the new fields.
                saveConfig();
                // 通知监听者配置已变更
                if (MomentsSdk.getInstance().listener != null) {
                    MomentsSdk.getInstance().listener.onEvent();
                }
            }
        });
    }
    // 保存本地朋友圈配置数据
    public void saveConfig() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        // Keys mirror those read in loadConfig and reloadConfig, including ApiHelper's token and
        // base URL, so the next load restores them.
        editor.putLong("com.dalvinor.im.moments.config.ver" + accountId, version);
        editor.putString("com.dalvinor.im.moments.config.momentUrl" + accountId, momentUrl);
        editor.putString("com.dalvinor.im.moments.config.coverFile" + accountId, coverFile);
        editor.putLong("com.dalvinor.im.moments.config.maxMomentCursor" + accountId, maxMomentCursor);
        editor.putLong("com.dalvinor.im.moments.config.maxMessageCursor" + accountId, maxMessageCursor);
        editor.putString("com.dalvinor.im.moments.config.accessToken" + accountId, ApiHelper.getInstance().accessToken);
        editor.putString("com.dalvinor.im.moments.config.baseUrl" + accountId, ApiHelper.getInstance().baseUrl);
        JSONArray tagsJson = new JSONArray();
        for (Tag item : tags) {
            JSONObject json = new JSONObject();
            json.put("id", item.id);
            json.put("name", item.name);
            tagsJson.add(json);
        }
        editor.putString("com.dalvinor.im.moments.config.tags" + accountId, tagsJson.toJSONString());
        JSONArray menusJson = new JSONArray();
        for (Menu2 item : menus) {
            JSONObject json = new JSONObject();
            json.put("id", item.id);
            json.put("name", item.name);
            json.put("url", item.url);
            menusJson.add(json);
        }
        editor.putString("com.dalvinor.im.moments.config.menus", menusJson.toJSONString());

        JSONArray usersJson = new JSONArray();
        for (String item : adminOpenIds) {
            usersJson.add(item);
        }
        editor.putString("com.dalvinor.im.moments.config.adminOpenIds", usersJson.toJSONString());
        JSONArray userInfoJson = new JSONArray();
        for (UserInfo item : userInfos.values()) {
            userInfoJson.add(item.toJSONObject());
        }
        editor.putString("com.dalvinor.im.moments.config.userInfo", userInfoJson.toJSONString());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so callers do not wait.
        editor.apply();
    }
    /**
     * Rereads the same keys as loadConfig for the current accountId. It neither changes accountId
     * nor asks the server for a newer config.
     */
    private void reloadConfig() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        version = preferences.getLong("com.dalvinor.im.moments.config.ver" + accountId, -1);
        momentUrl = preferences.getString("com.dalvinor.im.moments.config.momentUrl" + accountId, "");
        coverFile = preferences.getString("com.dalvinor.im.moments.config.coverFile" + accountId, "");
        maxMomentCursor = preferences.getLong("com.dalvinor.im.moments.config.maxMomentCursor" + accountId, 0);
        maxMessageCursor = preferences.getLong("com.dalvinor.im.moments.config.maxMessageCursor" + accountId, 0);
        ApiHelper.getInstance().baseUrl = preferences.getString("com.dalvinor.im.moments.config.baseUrl" + accountId, "");
        ApiHelper.getInstance().setAccessToken(preferences.getString("com.dalvinor.im.moments.config.accessToken" + accountId, ""));
        // tag
        JSONArray tagsJson = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.tags" + accountId, ""));
        tags.clear();
        tagIndex = null;
        if (tagsJson != null) {
            for (int i = 0; i < tagsJson.size(); i++) {
                JSONObject item = tagsJson.getJSONObject(i);
                tags.add(new Tag(item));
            }
        }
        // menu
        JSONArray menusJson = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.menus", ""));
        menus.clear();
        if (menusJson != null) {
            for (int i = 0; i < menusJson.size(); i++) {
                JSONObject item = menusJson.getJSONObject(i);
                menus.add(new Menu2(item));
            }
        }
        // As in loadConfig, a missing admin list sets version to 0.
        JSONArray adminsJson = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.adminOpenIds", ""));
        adminOpenIds.clear();
        if (adminsJson != null) {
            for (int i = 0; i < adminsJson.size(); i++) {
                adminOpenIds.add(adminsJson.getString(i));
            }
        } else
            version = 0;
        // userInfo
        JSONArray userInfosJson = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.userInfo", ""));
        userInfos.clear();
        if (userInfosJson != null) {
            for (int i = 0; i < userInfosJson.size(); i++) {
                UserInfo item = new UserInfo(userInfosJson.getJSONObject(i));
                userInfos.put(UserInfo.userOf(item).openId, item);
            }
        }
    }
}
