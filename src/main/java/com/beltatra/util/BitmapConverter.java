package com.beltatra.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmaps as bytes, e.g. the thumbnail of a shared page.
 */
public final class BitmapConverter {
    private BitmapConverter() {
    }

    /** JPEG bytes at quality 90. */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
