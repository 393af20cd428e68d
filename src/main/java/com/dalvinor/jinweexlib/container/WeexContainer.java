/*
 * Contract for a screen that hosts a Weex instance: it exposes the instance id, can be closed with
 * JSON result data, and names the broadcast actions for background, foreground and message events.
 */
package com.dalvinor.jinweexlib.container;

import com.alibaba.fastjson.JSONObject;

public interface WeexContainer {

    /**
     * 退入后台广播
     */
    String ACTION_ENTER_BACKGROUND = "com.dalvinor.weex.enterBackground";
    /**
     * 退入前台广播
     */
    String ACTION_ENTER_FOREGROUND = "com.dalvinor.weex.enterForeground";
    /**
     * 广播消息广播标示
     */
    String ACTION_BROADCAST_MESSAGE = "com.dalvinor.weex.broadcastMessage";

    String getInstanceId();

    /**
     * 关闭容器
     *
     * @param data 注入容器中对应的JSON数据
     */
    void close(JSONObject data);
}
