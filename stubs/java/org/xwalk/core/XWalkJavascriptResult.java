// Stands in for Crosswalk's answer to a script dialog (org.xwalk.core.XWalkJavascriptResult).
package org.xwalk.core;

public interface XWalkJavascriptResult {
    void confirm();
}
