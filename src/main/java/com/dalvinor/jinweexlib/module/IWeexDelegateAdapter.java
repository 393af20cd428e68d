/*
 * Contract that the host implements so JS action calls and page URL rewriting can be handed to the
 * host app.
 */
package com.dalvinor.jinweexlib.module;

import com.alibaba.fastjson.JSONObject;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.bridge.JSCallback;

public interface IWeexDelegateAdapter {

    /**
     * js 调用原生 方法
     */
    public void call(String action, JSONObject params, JSCallback callback, WXSDKInstance sdkInstance);

    /**
     * url 修正器，渲染前对 url 进行修正，返回实际使用的 url
     */
    public String beforeRenderURL(String urlString);
}
