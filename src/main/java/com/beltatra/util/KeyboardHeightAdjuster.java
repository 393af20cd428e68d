package com.beltatra.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keyboard height adjustment class.<br/>
 * Resizes the activity's content view to the visible area when the
 * on-screen keyboard is shown.
 */


public final class KeyboardHeightAdjuster {

    /**
     * Call this once on onCreate()
     */
    private static void install(Activity activity) {
        // The instance stays reachable through the layout listener it registers, so the result
        // need not be kept.
        new KeyboardHeightAdjuster(activity);
    }

    View content;
    FrameLayout.LayoutParams layoutParams;
    int lastBottom;

    /**
     * The content FrameLayout must already have a child, so setContentView has to run before this;
     * otherwise content is null.
     */
    private KeyboardHeightAdjuster(Activity activity) {
        // get root view
        FrameLayout rootView = (FrameLayout) activity.findViewById(android.R.id.content);

        // the first managed child
        this.content = rootView.getChildAt(0);
        // add OnGlobalLayoutListener
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                updateContentHeight();
            }
        });

        // the managed child's layout param
        layoutParams = (FrameLayout.LayoutParams) content.getLayoutParams();
    }

    /**
     * Runs on every global layout pass. The lastBottom check stops the requestLayout below from
     * re-applying itself on each pass it triggers.
     */
    private void updateContentHeight() {
        // now calculate the bottom from rect of the content view
        Rect contentRect = new Rect();
        content.getWindowVisibleDisplayFrame(contentRect);
        int bottom = contentRect.bottom;

        // lastBottom is zero in first time calculation
        if (bottom != lastBottom) {

            int rootViewHeight = content.getRootView().getHeight();
            int heightDiff = rootViewHeight - bottom;

            // Example: root height 1920, visible bottom 1000, diff 920 > 480, so the height
            // becomes 1000. A diff of up to a quarter is treated as no keyboard and restores the
            // full height.
            if (heightDiff > rootViewHeight / 4) {

                // if heightDiff get a large value,
                // assumes that the onscreen Keyboard is shown.

                layoutParams.height = rootViewHeight - heightDiff;

            } else {

                layoutParams.height = rootViewHeight;
            }

            // request to re-layout
            content.requestLayout();
            // Recorded after the height is applied so the same bottom is not handled twice.
            lastBottom = bottom;

        }
    }

    /**
     * get the bottom coordinate of the visible area of the window
     *
     * @return the bottom coordinate
     */
    private int getVisibleBottom() {
        Rect contentRect = new Rect();
        content.getWindowVisibleDisplayFrame(contentRect);
        return contentRect.bottom;
    }

    /**
     * Same steps as updateContentHeight, applied to the given instance's fields.
     */
    private static void updateContentHeightOf(KeyboardHeightAdjuster manager) {
        // now calculate the bottom from rect of the content view
        Rect contentRect = new Rect();
        manager.content.getWindowVisibleDisplayFrame(contentRect);
        int bottom = contentRect.bottom;

        // lastBottom is zero in first time calculation
        if (bottom != manager.lastBottom) {

            int rootViewHeight = manager.content.getRootView().getHeight();
            int heightDiff = rootViewHeight - bottom;

            if (heightDiff > rootViewHeight / 4) {

                // if heightDiff get a large value,
                // assumes that the onscreen Keyboard is shown.

                manager.layoutParams.height = rootViewHeight - heightDiff;

            } else {

                manager.layoutParams.height = rootViewHeight;
            }

            // request to re-layout
            manager.content.requestLayout();
            manager.lastBottom = bottom;

        }
    }

}
