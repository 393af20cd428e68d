// Stand-in for the Weex engine's logger: writes errors to android.util.Log.
package org.apache.weex.utils;

import android.util.Log;

public class WXLogUtils {
    private static final String DEFAULT_TAG = "weex";

    public static void e(String tag, String msg) {
        Log.e(tag(tag), String.valueOf(msg));
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag(tag), String.valueOf(e), e);
    }

    public static void eTag(String tag, Throwable e) {
        e(tag, e);
    }

    private static String tag(String tag) {
        return tag == null || tag.isEmpty() ? DEFAULT_TAG : tag;
    }
}
