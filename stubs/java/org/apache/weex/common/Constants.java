// Stand-in for the Weex engine's Constants: the style names and event types the callers use.
package org.apache.weex.common;

public class Constants {
    public interface Name {
        String BORDER_RADIUS = "borderRadius";
        String BORDER_TOP_LEFT_RADIUS = "borderTopLeftRadius";
        String BORDER_TOP_RIGHT_RADIUS = "borderTopRightRadius";
        String BORDER_BOTTOM_LEFT_RADIUS = "borderBottomLeftRadius";
        String BORDER_BOTTOM_RIGHT_RADIUS = "borderBottomRightRadius";
    }

    public interface Event {
        String APPEAR = "appear";
        String DISAPPEAR = "disappear";
    }
}
