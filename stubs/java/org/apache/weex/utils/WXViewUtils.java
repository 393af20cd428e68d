// Stand-in for the Weex engine's view helpers: converts between viewport units (750 wide unless
// the instance says otherwise) and device px, and reads screen size. Works without a Context.
package org.apache.weex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.apache.weex.ui.view.border.BorderDrawable;

public class WXViewUtils {
    private static final int DEFAULT_VIEWPORT = 750;

    private static int viewport(int viewPortWidth) {
        return viewPortWidth > 0 ? viewPortWidth : DEFAULT_VIEWPORT;
    }

    private static int systemScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** Viewport units to device px, rounded to a whole pixel. */
    public static float getRealPxByWidth(float value, int viewPortWidth) {
        float px = getRealSubPxByWidth(value, viewPortWidth);
        return Float.isNaN(px) ? px : Math.round(px);
    }

    /** Viewport units to device px, with the fraction kept. */
    public static float getRealSubPxByWidth(float value, int viewPortWidth) {
        return value * systemScreenWidth() / viewport(viewPortWidth);
    }

    /** Device px to viewport units. */
    public static float getWebPxByWidth(float pxValue, int viewPortWidth) {
        int screenWidth = systemScreenWidth();
        return screenWidth > 0 ? pxValue * viewport(viewPortWidth) / screenWidth : pxValue;
    }

    public static int getScreenWidth(Context context) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics().heightPixels;
    }

    public static BorderDrawable getBorderDrawable(View view) {
        Drawable background = view != null ? view.getBackground() : null;
        return background instanceof BorderDrawable ? (BorderDrawable) background : null;
    }

    /** True when the view is shown and its rectangle on screen overlaps the screen. */
    public static boolean onScreenArea(View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int screenWidth = getScreenWidth(view.getContext());
        int screenHeight = getScreenHeight(view.getContext());
        return location[0] < screenWidth && location[0] + view.getWidth() >= 0
                && location[1] < screenHeight && location[1] + view.getHeight() >= 0;
    }
}
