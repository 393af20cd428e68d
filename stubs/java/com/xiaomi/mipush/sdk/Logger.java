// Stand-in for the Xiaomi push SDK's log switch (not served by any registry): keeps the logger;
// the stand-in SDK writes no log.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    private static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
    }
}
