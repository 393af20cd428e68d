/*
 * Extends the Crosswalk view so that one listener is told of each scroll. No position is sent, so
 * a listener that needs the offset must read it from the view.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;

import org.xwalk.core.XWalkView;

/**
 * A Crosswalk web view that tells a listener whenever it scrolls.
 */
public class ObservableXWalkView extends XWalkView {
    public interface ScrollListener {
        void onScrollChanged();
    }

    private ScrollListener scrollListener;

    public ObservableXWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base handling runs first. With no listener set, nothing is reported.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged();
        }
    }
}
