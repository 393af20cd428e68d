// Stands in for Crosswalk's UI client (org.xwalk.core.XWalkUIClient): the callbacks the code
// overrides, with empty defaults; the stand-in XWalkView raises none of them.
package org.xwalk.core;

public class XWalkUIClient {

    public enum JavascriptMessageType {
    }

    public XWalkUIClient(XWalkView view) {
    }

    public void onReceivedTitle(XWalkView view, String title) {
    }

    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url,
                                           String message, String defaultValue,
                                           XWalkJavascriptResult result) {
        return false;
    }

    public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
    }
}
