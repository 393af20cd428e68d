/*
 * Starts a two-stage background-image upload. A failed file upload goes straight back to the
 * caller. A successful one sends an UploadBgImage request naming the file key, and the
 * BgImageUploadCallback built from this object later reads its fileKey and callback to finish the
 * job and notify the caller.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

public final class FileUploadCallback implements ApiHelper.ResultCallback
{
    public FileUploadCallback(UserInfoCache cache_, ApiHelper.ResultCallback callback_, String fileKey_)
    {
        cache = cache_;
        callback = callback_;
        fileKey = fileKey_;
    }

    @Override
    public final boolean onResult(boolean success, int state, JSONObject data)
    {
        if (!success)
        {
            if (null != callback)
                callback.onResult(success, state, data);
        }
        else
        {
            HashMap<String, Object> options = new HashMap<String, Object>(1);
            options.put("BgImage", fileKey);
            ApiHelper.getInstance().addRequest("/api/user/UploadBgImage", options, true, false, new BgImageUploadCallback(this));
        }
        return true;
    }

    final UserInfoCache cache;
    final ApiHelper.ResultCallback callback;
    final String fileKey;
}
