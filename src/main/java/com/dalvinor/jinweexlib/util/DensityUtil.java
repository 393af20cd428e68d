package com.dalvinor.jinweexlib.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * The system navigation bar (the soft keys at the bottom); dp and status-bar sizes are
 * com.beltatra.utils.DensityUtils' job.
 */
public class DensityUtil {

    /** Whether the system shows a navigation bar. */
    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /** The system's navigation_bar_height dimension in px, or 0 where the system has none. */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
