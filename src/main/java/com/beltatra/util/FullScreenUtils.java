/*
 * Lays out content behind a transparent status bar when JINWeexSDKEngine reports full-screen mode
 * for the activity. It also stretches a title bar view and pads its first child down past the bar.
 * When that mode is off, every method does nothing or returns false.
 */
package com.beltatra.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.beltatra.banbi.R;
import com.beltatra.model.AppConfig;
import com.beltatra.utils.DensityUtils;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

public final class FullScreenUtils {
    /**
     * Returns true only when full-screen mode is on, bLightMode is set and AppConfig reports a
     * light navigation bar style. The same setting picks the status bar icons: dark mode is
     * requested when the style is not light.
     */
    public static boolean enableFullScreen(Activity activity, boolean bLightMode) {
        if (JINWeexSDKEngine.isEnableFullScreenMode(activity)) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // LAYOUT_FULLSCREEN lets the window draw under the status bar, and LAYOUT_STABLE keeps
            // the insets fixed while system bars show or hide.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flags);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }

            if (bLightMode) {
                StatusBarUtil.setStatusBarDarkMode(activity, !AppConfig.isLightNavigationBarStyle(activity));
                return AppConfig.isLightNavigationBarStyle(activity);
            }
        }
        return false;
    }

    private static void setFullScreenVisible(Activity activity, boolean bVisible) {
        if (JINWeexSDKEngine.isEnableFullScreenMode(activity)) {
            StatusBarUtil.setStatusBarDarkMode(activity, !bVisible);
        }
    }

    private static boolean isFullScreenEnabled(Activity activity) {
        return JINWeexSDKEngine.isEnableFullScreenMode(activity);
    }

    public static void applyFullScreenPadding(View view) {
        // Expects the view's context to be an Activity and the view to be a ViewGroup with at
        // least one child, otherwise a cast or setPadding throws. The height becomes title_height
        // plus the status bar height, e.g. 48 + 24 = 72 px, and the child is pushed down by 24.
        if (JINWeexSDKEngine.isEnableFullScreenMode((Activity) view.getContext())) {
            ViewGroup vg = (ViewGroup) view;
            View child = vg.getChildAt(0);
            child.setPadding(0,
                    DensityUtils.getStatusBarHeight(view.getContext()),
                    0, 0);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        view.getContext().getResources().getDimensionPixelSize(R.dimen.title_height) + DensityUtils.getStatusBarHeight(view.getContext()));
            } else {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = view.getContext().getResources().getDimensionPixelSize(R.dimen.title_height) + DensityUtils.getStatusBarHeight(view.getContext());
            }

            view.setLayoutParams(lp);
        }
    }

}
