/*
 * Fetches a fresh moments token when the moments SDK asks for a refresh. It hands the response to
 * the SDK and stores the returned app id as the moments push app id.
 */
package com.beltatra.service;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.GetMomentsTokenRequest;
import com.beltatra.session.LoginInformation;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;

final class MomentsRefreshListener implements MomentsSdk.RefreshListener {
    private final CoreService cs;
    private final IMClientApplication app;

    MomentsRefreshListener(final CoreService cs, final IMClientApplication app) {
        this.cs = cs;
        this.app = app;
    }

    @Override
    public final void onRefresh() {
        LoginInformation sm = IMClientApplication.getLoginInformation();
        ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int status, JSONObject data) {
                if (success && data != null) {
                    try {
                        IMClientApplication.getMomentsManager();
                        // The SDK is given the whole response before the app id is read. If the
                        // "data" object is then missing, the next read throws, and the exception
                        // is caught and only printed.
                        MomentsSdk.onLoginResponse(data.toJSONString());
                        JSONObject inner = data.getJSONObject("data");
                        long appId = inner.getLong("app_id");
                        IMClientApplication.getAppManager().momentPushAppId = appId;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Returns true for every outcome, failed requests included.
                return true;
            }
        };
        ApiHelper.getInstance().addRequest("/api/app/GetMomentsToken", null, true, false, new GetMomentsTokenRequest(sm, callback));
    }
}
