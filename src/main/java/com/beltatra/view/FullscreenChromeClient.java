package com.beltatra.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebChromeClient that shows a page's full-screen view (a video) in place of the web view,
 * inside the given container, and tells its listener when full screen starts and ends. Back
 * (onBackPressed) leaves full screen first.
 */
public class FullscreenChromeClient extends WebChromeClient {
    public interface FullscreenListener {
        void setFullscreen(boolean fullscreen);
    }

    public FullscreenListener fullscreenListener;

    private final WebView webView;
    private final ViewGroup container;
    private View customView;
    private CustomViewCallback customViewCallback;

    public FullscreenChromeClient(WebView webView, ViewGroup container) {
        this.webView = webView;
        this.container = container;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        webView.setVisibility(View.GONE);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (fullscreenListener != null) {
            fullscreenListener.setFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        container.removeView(customView);
        customView = null;
        webView.setVisibility(View.VISIBLE);
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        if (fullscreenListener != null) {
            fullscreenListener.setFullscreen(false);
        }
    }

    /** True when a full-screen view was showing and has been closed. */
    public boolean onBackPressed() {
        if (customView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }
}
