/*
 * Logging facade in which rotate, flush, close, debug and verbose do nothing; only logError can
 * write output, through Android's Log.e.
 */
package com.dalvinor.momentslibrary.utils;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;

public final class Logger2 {
    private static String logFileName = "Log.txt";
    private static File logFile;
    private static boolean forceLog = false;

    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat dayFormat = new SimpleDateFormat("MM_dd_");

    public static int LEVEL_OFF = 0;
    public static int LEVEL_ERROR = 1;
    public static int LEVEL_WARN = 2;
    public static int LEVEL_INFO = 3;
    public static int LEVEL_DEBUG = 4;
    public static int LEVEL_VERBOSE = 5;

    public static void rotate() {

    }

    public static void flush() {

    }

    public static void close() {

    }

    /**
     * Like rotate, these take no message: callers build theirs and drop it.
     */
    public static void debug() {

    }

    public static void verbose() {

    }

    public static void logError(String tag, String msg) {
        // With the initial values, LEVEL_OFF (0) is below LEVEL_ERROR (1). This logs only when
        // forceLog is true or the public level fields have been reassigned.
        if (LEVEL_OFF >= LEVEL_ERROR || forceLog) {
            Log.e(tag, msg);
        }
    }
}
