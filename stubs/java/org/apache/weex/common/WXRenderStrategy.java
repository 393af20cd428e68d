// Stand-in for the Weex engine's render strategy; the stand-in renders every strategy the same way.
package org.apache.weex.common;

public enum WXRenderStrategy {
    APPEND_ONCE
}
