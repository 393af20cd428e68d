// Stand-in for the Weex engine's component base: keeps instance, parent and data, and makes the
// host view when asked. No layout engine: sizes are the host view's own, and no style is applied.
package org.apache.weex.ui.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.dom.WXEvent;
import org.apache.weex.dom.WXStyle;
import org.apache.weex.ui.action.BasicComponentData;

import java.util.HashMap;
import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance instance;
    private final WXVContainer parent;
    private final BasicComponentData data;
    private T hostView;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        this.instance = instance;
        this.parent = parent;
        this.data = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    /** Makes the host view once. */
    public void createView() {
        if (hostView == null) {
            hostView = initComponentHostView(getContext());
        }
    }

    public T getHostView() {
        return hostView;
    }

    public WXSDKInstance getInstance() {
        return instance;
    }

    public String getInstanceId() {
        return instance.getInstanceId();
    }

    public Context getContext() {
        return instance.getContext();
    }

    public String getRef() {
        return data.getRef();
    }

    public WXVContainer getParent() {
        return parent;
    }

    /** The nearest ancestor that is a Scrollable, or null. */
    public Scrollable getParentScroller() {
        WXVContainer p = parent;
        while (p != null && !(p instanceof Scrollable)) {
            p = p.getParent();
        }
        return (Scrollable) p;
    }

    public float getLayoutWidth() {
        return hostView != null ? hostView.getWidth() : 0;
    }

    public float getLayoutHeight() {
        return hostView != null ? hostView.getHeight() : 0;
    }

    public WXStyle getStyles() {
        return data.getStyles();
    }

    public WXEvent getEvents() {
        return data.getEvents();
    }

    public void fireEvent(String type, Map<String, Object> params) {
        instance.fireEvent(getRef(), type, params);
    }

    public void addEvent(String type) {
        if (type != null && !getEvents().contains(type)) {
            getEvents().add(type);
        }
    }

    /** The base binds no listener to the view, so there is nothing to unbind. */
    protected void removeEventFromView(String type) {
    }

    protected void onFinishLayout() {
    }

    public void updateExtra(Object extra) {
    }

    public void destroy() {
    }

    /** Reports the change to the script when it listens for that event type. */
    public void notifyAppearStateChange(String wxEventType, String direction) {
        if (getEvents().contains(wxEventType)) {
            Map<String, Object> params = new HashMap<>();
            params.put("direction", direction);
            fireEvent(wxEventType, params);
        }
    }

    /** Borders are not drawn by the stand-in. */
    public void setBorderRadius(String key, float borderRadius) {
    }

    public void setDisabled(boolean disabled) {
        if (hostView != null) {
            hostView.setEnabled(!disabled);
        }
    }

    /** Gives the host view the layout params its parent makes for it, then finishes the layout. */
    public void applyLayoutAndEvent(WXComponent component) {
        View view = component.getHostView();
        WXVContainer container = component.getParent();
        if (view == null) {
            return;
        }
        if (container != null) {
            ViewGroup.LayoutParams old = view.getLayoutParams();
            int width = old != null ? old.width : ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = old != null ? old.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(container.getChildLayoutParams(component, view, width, height, 0, 0, 0, 0));
        }
        component.onFinishLayout();
    }
}
