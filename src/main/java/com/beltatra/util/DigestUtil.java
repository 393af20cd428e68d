package com.beltatra.util;

import android.util.Base64;

/**
 * The Base64 text form of a digest.
 */
public final class DigestUtil {
    private DigestUtil() {
    }

    public static String encode(byte[] digest) {
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }
}
