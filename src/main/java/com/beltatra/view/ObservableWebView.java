/*
 * Extends the platform WebView so that one registered listener hears of each scroll, along with
 * the new top offset. A later set call replaces the listener, and setting null stops the reports.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells a listener its vertical scroll position whenever it scrolls.
 */
public class ObservableWebView extends WebView {
    public interface ScrollListener {
        void onScrolled(int currentY);
    }

    private ScrollListener scrollListener;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedCallback(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base handling runs first, so the view finishes its own scroll work before the
        // listener hears of it. Only t, the new vertical offset, is passed on.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(t);
        }
    }
}
