package com.dalvinor.jinweexlib.util;

/**
 * Colour blending, handed on to the support library.
 */
public class ColorUtils {

    /** weight 0 gives color1, 255 gives color2, and values between blend the two. */
    public static int mixColor(int color1, int color2, int weight) {
        return android.support.v4.graphics.ColorUtils.blendARGB(color1, color2, weight / 255f);
    }
}
