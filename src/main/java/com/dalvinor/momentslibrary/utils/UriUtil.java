package com.dalvinor.momentslibrary.utils;

import android.content.Context;
import android.net.Uri;

import com.beltatra.utils.FileUtils;

/**
 * The application's package name (the FileProvider authority is built from it) and the local file
 * behind a picked Uri.
 */
public final class UriUtil {
    private UriUtil() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Null when the Uri names no local file.
     */
    public static String getFilePath(Context context, Uri uri) {
        return FileUtils.getPathFromUri(context, uri);
    }
}
