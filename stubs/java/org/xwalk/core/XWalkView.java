// Stands in for the Crosswalk web view (org.xwalk.core.XWalkView): an empty FrameLayout. There is no
// web engine here, so a load is answered with a load error to the resource client and no page is shown.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
    private static final int ERROR_NO_ENGINE = -1;

    private final XWalkNavigationHistory navigationHistory = new XWalkNavigationHistory();
    private XWalkUIClient uiClient;
    private XWalkResourceClient resourceClient;
    private String url;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    /** Records the URL and reports that it could not be loaded. */
    public void load(final String url, String content) {
        this.url = url;
        post(new Runnable() {
            @Override
            public void run() {
                if (resourceClient != null) {
                    resourceClient.onReceivedLoadError(XWalkView.this, ERROR_NO_ENGINE,
                            "no web engine", url);
                }
            }
        });
    }

    public void reload(int mode) {
        if (url != null) {
            load(url, null);
        }
    }

    /** No script runs here: the callback gets null. */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (callback != null) {
            callback.onReceiveValue(null);
        }
    }

    /** The URL last asked for, or null. */
    public String getUrl() {
        return url;
    }

    /** No page is shown, so there is no title. */
    public String getTitle() {
        return "";
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return navigationHistory;
    }

    /** No page runs, so nothing is exposed. */
    public void addJavascriptInterface(Object object, String name) {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void pauseTimers() {
    }

    public void resumeTimers() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }
}
