package com.beltatra.util;

import android.net.Uri;

/**
 * Parts of URLs.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * "https://a.b.c:8080/x?y" gives "a.b.c"; null when the text has no host.
     */
    public static String extractHost(String url) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url).getHost();
    }
}
