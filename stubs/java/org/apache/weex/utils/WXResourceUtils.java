// Stand-in for the Weex engine's colour parser: #rgb, #rrggbb, #aarrggbb, rgb(), rgba() and
// the colour names android.graphics.Color knows, plus "transparent".
package org.apache.weex.utils;

import android.graphics.Color;
import android.text.TextUtils;

public class WXResourceUtils {

    /** Integer.MIN_VALUE when the text is no colour. */
    public static int getColor(String color) {
        return getColor(color, Integer.MIN_VALUE);
    }

    public static int getColor(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        }
        String s = color.trim().toLowerCase();
        try {
            if (s.startsWith("#")) {
                String hex = s.substring(1);
                if (hex.length() == 3) {
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                }
                if (hex.length() == 6) {
                    return 0xFF000000 | Integer.parseInt(hex, 16);
                }
                if (hex.length() == 8) {
                    return (int) Long.parseLong(hex, 16);
                }
                return defaultColor;
            }
            if (s.startsWith("rgb(") || s.startsWith("rgba(")) {
                if (!s.endsWith(")")) {
                    return defaultColor;
                }
                String[] parts = s.substring(s.indexOf('(') + 1, s.length() - 1).split(",");
                boolean hasAlpha = s.startsWith("rgba(");
                if (parts.length != (hasAlpha ? 4 : 3)) {
                    return defaultColor;
                }
                int r = channel(parts[0]);
                int g = channel(parts[1]);
                int b = channel(parts[2]);
                int a = hasAlpha ? Math.round(clamp(Float.parseFloat(parts[3].trim()), 0f, 1f) * 255) : 255;
                return Color.argb(a, r, g, b);
            }
            if ("transparent".equals(s)) {
                return Color.TRANSPARENT;
            }
            return Color.parseColor(s);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    /** "0".."255" or a percentage. */
    private static int channel(String part) {
        String p = part.trim();
        float v = p.endsWith("%") ? Float.parseFloat(p.substring(0, p.length() - 1)) * 2.55f : Float.parseFloat(p);
        return Math.round(clamp(v, 0f, 255f));
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
