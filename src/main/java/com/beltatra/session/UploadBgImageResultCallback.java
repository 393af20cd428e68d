/*
 * Second step of the background change. On success, the MD5 kept by UploadBgImageCallback becomes
 * the team's background under the save lock, and the caller hears the outcome either way.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.session.ApiHelper.ResultCallback;

final class UploadBgImageResultCallback implements ResultCallback {
    final UploadBgImageCallback outer;
    UploadBgImageResultCallback(UploadBgImageCallback outer) {
        this.outer = outer;
    }
    @Override
    public boolean onResult(boolean success, int code, JSONObject result) {
        if (success) {
            outer.team.lockSaveDB();
            // Stored as the bare MD5, unlike uploadPhoto, which stores "<md5>.jpg".
            outer.team.setBGImage(outer.bgImage);
            outer.team.unLockSaveDB();
        }
        if (outer.callback != null)
            outer.callback.onResult(success, code, result);
        return true;
    }
}
