// Stand-in for the Weex engine's style map of a component; reads the "lines" style only.
package org.apache.weex.dom;

import org.apache.weex.utils.WXUtils;

import java.util.HashMap;
import java.util.Map;

public class WXStyle extends HashMap<String, Object> {
    /** The "lines" style as a whole number, -1 when it is missing or not a number. */
    public static int getLines(Map<String, Object> style) {
        if (style == null) {
            return -1;
        }
        float lines = WXUtils.getFloat(style.get("lines"));
        return Float.isNaN(lines) ? -1 : (int) lines;
    }
}
