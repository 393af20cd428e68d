/*
 * Switches status-bar icons between dark and light by finding which mechanism the window supports:
 * MIUI extra flags reached by reflection, the meizuFlags field of the window attributes reached by
 * reflection, or the platform SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on API 23 and up. Detection works by
 * trying to turn dark icons on, so getStatusBarStyle and setStatusBarDarkMode change the window
 * before any requested state is applied. setStatusBarDarkMode detects on each call;
 * setLightStatusBar and clearLightStatusBar take an already detected style. After a vendor call
 * the code also sets the platform flag and makes the window draw the bar background.
 */
package com.beltatra.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class StatusBarUtil {

    /**
     * Status bar style, such as miui
     */
    public enum StatusBarStyle {
        NONE(0),
        MIUI(1),
        FLYME(2),
        ANDROID(3);
        private int value = 0;

        StatusBarStyle(int value) {
            this.value = value;
        }

        /**
         * Maps a stored number back to a constant; any unknown number, e.g. 7, gives NONE.
         */
        public static StatusBarStyle valueOf(int value) {
            switch (value) {
                case 0:
                    return NONE;
                case 1:
                    return MIUI;
                case 2:
                    return FLYME;
                case 3:
                    return ANDROID;
                default:
                    return NONE;
            }
        }

        public final int value() {
            return this.value;
        }
    }

    /**
     * API 21; setTransparentStatusBar does nothing below it.
     */
    public static final int FULLSCREEN_MODE_SDK_VERSION = Build.VERSION_CODES.LOLLIPOP;

    /**
     * TargetApi only silences lint; the runtime version check inside is still what guards the
     * calls.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void setTransparentStatusBar(Activity activity) {
        // 5.0以上时状态栏设置透明
        if (Build.VERSION.SDK_INT >= FULLSCREEN_MODE_SDK_VERSION) {
            Window window = activity.getWindow();

            // setStatusBarColor only takes effect when FLAG_TRANSLUCENT_STATUS is cleared and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, hence these steps around it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Lets content lay out behind the status bar; LAYOUT_STABLE keeps the insets steady
            // when bars change.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

        }
    }


    private static StatusBarStyle getStatusBarStyle(Activity activity) {
        // 获取当前的状态栏样式
        StatusBarStyle style = StatusBarStyle.NONE;
        // Vendor probes run only on API 21 and up; MIUI is tried first, so a window that accepts
        // both reports MIUI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (setMiuiDarkIcon(activity.getWindow(), true)) {
                style = StatusBarStyle.MIUI;
            } else if (setFlymeDarkIcon(activity.getWindow(), true)) {
                style = StatusBarStyle.FLYME;
            }
        }
        // API 23 and up without a vendor hook falls back to the platform flag.
        if (style == StatusBarStyle.NONE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            style = StatusBarStyle.ANDROID;
        }
        return style;
    }

    /**
     * 设置状态栏深色图标
     *
     * @param activity
     * @param style
     */
    private static void setLightStatusBar(Activity activity, StatusBarStyle style) {
        // ANDROID does no vendor call but still reaches the flag updates; NONE returns with the
        // window untouched.
        if (style == StatusBarStyle.MIUI) {
            setMiuiDarkIcon(activity.getWindow(), true);
        } else if (style == StatusBarStyle.FLYME) {
            setFlymeDarkIcon(activity.getWindow(), true);
        } else if (style == StatusBarStyle.ANDROID) {

        } else {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // OR-ing keeps the other system UI visibility bits.
        activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * 清除状态栏深色图标
     *
     * @param activity
     * @param style
     */
    private static void clearLightStatusBar(Activity activity, StatusBarStyle style) {
        if (style == StatusBarStyle.MIUI) {
            setMiuiDarkIcon(activity.getWindow(), false);
        } else if (style == StatusBarStyle.FLYME) {
            setFlymeDarkIcon(activity.getWindow(), false);
        } else if (style == StatusBarStyle.ANDROID) {

        } else {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // AND with the inverted flag clears only the light-status-bar bit.
        activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    }

    /**
     * Flyme set status bar
     *
     * @param window   window of status
     * @param darkIcon true for darkIcon Color
     * @return true if the Flyme flag could be set
     */
    private static boolean setFlymeDarkIcon(Window window, boolean darkIcon) {
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The bit comes from a static field, hence the null target; the flags value is
                // read from this window's attributes.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (darkIcon) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // The edited attributes must be set back on the window to take effect.
                window.setAttributes(lp);
                return true;
            } catch (Exception e) {

            }
        }
        // False when the window is null or any reflective step throws, e.g. the fields do not
        // exist on the device.
        return false;
    }

    /**
     * miui set status bar
     *
     * @param window   window
     * @param darkIcon true for darkIcon
     * @return true if the MIUI flag could be set
     */
    private static boolean setMiuiDarkIcon(Window window, boolean darkIcon) {
        if (window != null) {
            // setExtraFlags is looked up on the window's runtime class.
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the argument to getInt is ignored.
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (darkIcon) {
                    // Both calls pass the flag as the second argument; the first is the flag to
                    // turn dark icons on or 0 to turn them off.
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                return true;
            } catch (Exception e) {

            }
        }
        return false;
    }

    /**
     * Detection below sets dark icons as a side effect before the requested mode is applied.
     */
    public static void setStatusBarDarkMode(Activity activity, boolean darkMode) {
        StatusBarStyle style = StatusBarStyle.NONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (setMiuiDarkIcon(activity.getWindow(), true)) {
                style = StatusBarStyle.MIUI;
            } else if (setFlymeDarkIcon(activity.getWindow(), true)) {
                style = StatusBarStyle.FLYME;
            }
        }
        if (style == StatusBarStyle.NONE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            style = StatusBarStyle.ANDROID;
        }

        // darkMode true clears dark icons, giving light icons for a dark bar; false sets them.
        if (darkMode) {
            if (style == StatusBarStyle.MIUI) {
                setMiuiDarkIcon(activity.getWindow(), false);
            } else if (style == StatusBarStyle.FLYME) {
                setFlymeDarkIcon(activity.getWindow(), false);
            } else if (style == StatusBarStyle.ANDROID) {

            } else {
                // NONE here means no vendor hook and an API below 23, so nothing more is done.
                return;
            }
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        } else {
            if (style == StatusBarStyle.MIUI) {
                setMiuiDarkIcon(activity.getWindow(), true);
            } else if (style == StatusBarStyle.FLYME) {
                setFlymeDarkIcon(activity.getWindow(), true);
            } else if (style == StatusBarStyle.ANDROID) {

            } else {
                return;
            }
            // Same flag setup as setLightStatusBar, so the light-status-bar bit is added on top of
            // the current visibility.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

}
