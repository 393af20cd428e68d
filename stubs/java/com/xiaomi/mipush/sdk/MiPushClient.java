// Stand-in for the Xiaomi push client (not served by any registry): there is no push service,
// so registration never succeeds and no registration id is delivered.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {
    }

    /** No push notification is ever shown, so there is none to clear. */
    public static void clearNotification(Context context) {
    }
}
