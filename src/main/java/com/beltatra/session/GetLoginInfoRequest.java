package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;

/**
 * Reply of /api/user/GetLoginInfo: the reply goes into the login information, and its listener
 * hears that the login completed, or that loading failed.
 */
public final class GetLoginInfoRequest implements ApiHelper.ResultCallback {
    private final LoginInformation info;

    public GetLoginInfoRequest(LoginInformation info) {
        this.info = info;
    }

    @Override
    public boolean onResult(boolean success, int statusCode, JSONObject result) {
        if (success && result != null) {
            info.parse(result, true);
            if (info.listener != null)
                info.listener.onLoginCompleted();
        } else if (info.listener != null) {
            info.listener.onLoginInfoLoaded(false);
        }
        return true;
    }
}
