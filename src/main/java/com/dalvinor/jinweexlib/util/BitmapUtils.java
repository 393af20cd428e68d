package com.dalvinor.jinweexlib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Decodes the inline icons pages give as data URIs; tinting is
 * com.dalvinor.momentslibrary.utils.BitmapUtil's job.
 */
public class BitmapUtils {

    /** "data:image/png;base64,...." to a bitmap; null when the text is no decodable image. */
    public static Bitmap decodeBase64(String dataUri) {
        int comma = dataUri.indexOf(',');
        if (comma < 0) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(dataUri.substring(comma + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
