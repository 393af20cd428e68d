// Stands in for Crosswalk's navigation history (org.xwalk.core.XWalkNavigationHistory); the stand-in
// XWalkView loads no page, so the history stays empty.
package org.xwalk.core;

public class XWalkNavigationHistory {

    public enum Direction {
        BACKWARD
    }

    public boolean canGoBack() {
        return false;
    }

    public void navigate(Direction direction, int steps) {
    }
}
