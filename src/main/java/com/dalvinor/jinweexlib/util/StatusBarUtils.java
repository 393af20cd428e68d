package com.dalvinor.jinweexlib.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Tells whether a window belongs to a ROM with its own status-bar icon flags (MIUI, Flyme).
 * Setting the icon colour is com.beltatra.util.StatusBarUtil's job.
 */
public class StatusBarUtils {

    public enum RomType {
        NONE,
        MIUI,
        FLYME
    }

    public static RomType getRomType(Activity activity) {
        return getRomTypeOfWindow(activity.getWindow());
    }

    public static RomType getRomTypeOfWindow(Window window) {
        if (window == null) {
            return RomType.NONE;
        }
        try {
            Class.forName("android.view.MiuiWindowManager$LayoutParams");
            window.getClass().getMethod("setExtraFlags", int.class, int.class);
            return RomType.MIUI;
        } catch (Exception e) {
        }
        try {
            WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            return RomType.FLYME;
        } catch (Exception e) {
        }
        return RomType.NONE;
    }
}
