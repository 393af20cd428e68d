package com.beltatra.utils;

import android.content.Context;
import android.util.Log;

/**
 * The app's debug log, written to logcat through android.util.Log.
 */
public final class DebugLog {
    private static final String TAG = "DebugLog";

    private DebugLog() {
    }

    /**
     * Logs the place it is called from (class, method and line).
     */
    public static void d() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length > 1) {
            Log.d(TAG, trace[1].toString());
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * An event of the app's state (loading, requests, the notify connection).
     */
    public static void event(Context context, String event, String detail) {
        Log.i(TAG, event + ": " + detail);
    }
}
