// Stand-in for the Weex engine's container component: keeps child components and puts their host
// views into its own. Children are placed by plain layout params; there is no flexbox layout.
package org.apache.weex.ui.component;

import android.view.View;
import android.view.ViewGroup;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.action.BasicComponentData;

import java.util.ArrayList;
import java.util.List;

public abstract class WXVContainer<T extends ViewGroup> extends WXComponent<T> {
    private final List<WXComponent> children = new ArrayList<>();

    public WXVContainer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    public int getChildCount() {
        return children.size();
    }

    public WXComponent getChild(int index) {
        return children.get(index);
    }

    public void addChild(WXComponent child) {
        addChild(child, -1);
    }

    /** index -1 (or past the end) appends. The child's view is made and added when this one has a view. */
    public void addChild(WXComponent child, int index) {
        if (child == null) {
            return;
        }
        if (index < 0 || index > children.size()) {
            children.add(child);
        } else {
            children.add(index, child);
        }
        // Weex's own addChild only records the child, but this stub also makes the child's view
        // and attaches it at once whenever this container already has a view.
        if (getHostView() != null) {
            child.createView();
            addSubView(child.getHostView(), index);
            applyLayoutAndEvent(child);
        }
    }

    public void addSubView(View child, int index) {
        T host = getHostView();
        if (host == null || child == null) {
            return;
        }
        if (index < 0 || index > host.getChildCount()) {
            host.addView(child);
        } else {
            host.addView(child, index);
        }
    }

    public ViewGroup.LayoutParams getChildLayoutParams(WXComponent child, View childView, int width, int height,
                                                       int left, int right, int top, int bottom) {
        ViewGroup.LayoutParams lp = childView.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            lp.width = width;
            lp.height = height;
        } else {
            lp = new ViewGroup.MarginLayoutParams(width, height);
        }
        ((ViewGroup.MarginLayoutParams) lp).setMargins(left, top, right, bottom);
        return lp;
    }

    public void remove(WXComponent child, boolean destroy) {
        if (child == null || !children.remove(child)) {
            return;
        }
        T host = getHostView();
        if (host != null && child.getHostView() != null) {
            host.removeView(child.getHostView());
        }
        if (destroy) {
            child.destroy();
        }
    }

    @Override
    public void destroy() {
        for (WXComponent child : new ArrayList<>(children)) {
            child.destroy();
        }
        children.clear();
        super.destroy();
    }
}
