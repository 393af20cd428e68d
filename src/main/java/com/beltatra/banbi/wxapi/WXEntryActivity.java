/*
 * Receives callbacks from the WeChat SDK through the application's shared API object and reports
 * login authorization results to the delegate singleton. Both the launch intent and any later
 * intent go through handleIntent, which calls onReq or onResp on this activity. An authorization
 * response tagged "auth_request" has its code packed into a JSON result. That result is passed to
 * the delegate's waiting callback, and the callback is then cleared. The activity finishes after
 * every response.
 */
package com.beltatra.banbi.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.WXHandle.WeexDefaultDelegateImpl;
import com.beltatra.app.IMClientApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((IMClientApplication) getApplication()).getWxApi().handleIntent(getIntent(), this);
    }
    /**
     * Also hands over intents delivered while the activity is alive, passing the new intent rather
     * than getIntent() so the latest response is the one handled.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ((IMClientApplication) getApplication()).getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {}

    @Override
    public void onResp(BaseResp baseResp) {
        // Only authorization responses carrying the "auth_request" state reach the callback; any
        // other response just finishes the activity.
        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            if ("auth_request".equals(authResp.state)) {
                // An errCode of 0 is the SDK's success code; any error leaves the code empty, so
                // "result" below becomes 0.
                final String code = (authResp.errCode == 0) ? (authResp.code) : "";
                final WeexDefaultDelegateImpl impl = WeexDefaultDelegateImpl.getInstance();
                final Context context = getApplicationContext();
                impl.dismissProgress();
                if (impl.authCallback != null) {
                    final JSONObject authResult = new JSONObject();
                    authResult.put("result", !TextUtils.isEmpty(code) ? 1 : 0);
                    authResult.put("code", code);
                    authResult.put("bundle", WeexDefaultDelegateImpl.getAppPackageName(context));
                    // The callback is cleared after its one call so a repeated response cannot
                    // fire it twice, and lastAuthTime is reset to 0 along with it.
                    impl.authCallback.invoke(authResult);
                    impl.authCallback = null;
                    impl.lastAuthTime = 0;
                }
            }
        }
        // Runs for every response type, including ignored ones, so this activity never stays on
        // screen.
        finish();
    }
}
