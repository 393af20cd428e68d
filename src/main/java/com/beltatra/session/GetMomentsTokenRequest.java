package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;

/**
 * Reply of /api/app/GetMomentsToken for the signed-in user's session: only a reply with ret 0
 * counts as success for the caller's callback.
 */
public final class GetMomentsTokenRequest implements ApiHelper.ResultCallback {
    private final ApiHelper.ResultCallback callback;

    public GetMomentsTokenRequest(LoginInformation info, ApiHelper.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int statusCode, JSONObject result) {
        boolean ok = success && result != null && result.getIntValue("ret") == 0;
        if (callback != null)
            callback.onResult(ok, statusCode, result);
        return true;
    }
}
