// Stand-in for the Weex engine's component data: the ref and the attribute, style and event maps.
// Type and parent ref are taken and not kept; nothing fills the maps, since no script builds a DOM.
package org.apache.weex.ui.action;

import org.apache.weex.dom.WXAttr;
import org.apache.weex.dom.WXEvent;
import org.apache.weex.dom.WXStyle;

public class BasicComponentData {
    private final String ref;
    private final WXAttr attrs = new WXAttr();
    private final WXStyle styles = new WXStyle();
    private final WXEvent events = new WXEvent();

    public BasicComponentData(String ref, String type, String parentRef) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }

    public WXAttr getAttrs() {
        return attrs;
    }

    public WXStyle getStyles() {
        return styles;
    }

    public WXEvent getEvents() {
        return events;
    }
}
