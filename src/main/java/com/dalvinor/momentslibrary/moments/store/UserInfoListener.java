/*
 * Takes a user-info reply and compares its version with the config-wide version. When they differ,
 * it builds a MomentsConfig.UserInfo, caches it by open id, saves the whole config and passes the
 * entry to the callback.
 */
package com.dalvinor.momentslibrary.moments.store;

import com.alibaba.fastjson.JSONObject;

public final class UserInfoListener implements ApiHelper.UploadCallback {
    final MomentsConfig config;
    final MomentsConfig.UserInfoCallback callback;

    public UserInfoListener(MomentsConfig config, MomentsConfig.UserInfoCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void onResult(JSONObject result, boolean success) {
        long newVersion = result.getLong("ver");
        // An equal version leaves both the cache and the callback untouched.
        if (newVersion == config.version)
            return;
        MomentsConfig.UserInfo userInfo = config.new UserInfo(result);
        config.userInfos.put(MomentsConfig.UserInfo.userOf(userInfo).openId, userInfo);
        config.saveConfig();
        if (callback != null) {
            callback.onUserInfo(userInfo);
        }
    }

    @Override
    public void onFinish(boolean success) {

    }
}
