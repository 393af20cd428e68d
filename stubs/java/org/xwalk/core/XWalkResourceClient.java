// Stands in for Crosswalk's resource client (org.xwalk.core.XWalkResourceClient): the callbacks the
// code overrides; the stand-in XWalkView raises only onReceivedLoadError.
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    /** By default a page with a certificate error is not loaded. */
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }
}
