/*
 * Forwards a JS call(action, params, callback) and the current Weex instance to the engine's
 * delegate adapter. When no adapter is registered, nothing happens and the callback is never
 * invoked.
 */
package com.dalvinor.jinweexlib.module;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;

public class WeexDelegateModule extends WXModule {

    @JSMethod(uiThread = true)
    public void call(String action, JSONObject params, final JSCallback callback) {
        if (JINWeexSDKEngine.getDelegateAdapter() != null) {
            JINWeexSDKEngine.getDelegateAdapter().call(action, params, callback, mWXSDKInstance);
        }
    }
}
