package com.beltatra.util;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Captures the content of a View as a Bitmap using the drawing cache.
 */
public final class ViewBitmapUtil {

    /**
     * enable the drawing cache of the view and return the cached bitmap
     *
     * @param view target view
     * @return captured bitmap
     */
    private static Bitmap captureView(View view) {
        // The bitmap belongs to the view's drawing cache and changes when that cache is rebuilt.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        return view.getDrawingCache();
    }
}
