/*
 * A div whose host view starts transparent and fades in as a named WXListExComponent scrolls.
 * Setting listName walks to the root of the component tree, finds the first list with that name
 * depth-first, and registers scrollListener on it. fromOffset and toOffset, converted to real
 * pixels by the instance viewport width, bound the range over which alpha rises from 0 to 1. The
 * list is held weakly, and the listener is removed when another list is bound or the div is
 * destroyed.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.ComponentCreator;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXComponentProp;
import org.apache.weex.ui.component.WXDiv;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.ui.view.WXFrameLayout;
import org.apache.weex.utils.WXUtils;
import org.apache.weex.utils.WXViewUtils;

public class ListRelatedDiv extends WXDiv {
    private float fromOffset = 0;

    private float toOffset = 0;
    private WeakReference<WXListExComponent> listRef;

    private String listName;


    public ListRelatedDiv(WXSDKInstance instance, WXVContainer parent, String type, boolean lazy, BasicComponentData basicComponentData) {
        super(instance, parent, type, lazy, basicComponentData);
    }

    public ListRelatedDiv(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (listRef != null && listRef.get() != null) {
            listRef.get().removeOnScrolledEvent(scrollListener);
        }
        if (listRef != null) {
            listRef.clear();
        }
        listRef = null;
    }

    /**
     * Same depth-first search as ImagesComponent.findPageView; listName must be non-null, which
     * setListName checks before calling.
     */
    public WXListExComponent findList(WXVContainer root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            WXComponent child = root.getChild(i);
            if (child instanceof WXListExComponent) {
                WXListExComponent listComponent = (WXListExComponent) child;
                if (listName.equals(listComponent.getName())) {
                    return listComponent;
                }
            }
            if (child instanceof WXVContainer) {
                WXListExComponent listComponent = findList((WXVContainer) child);
                if (listComponent != null) {
                    return listComponent;
                }
            }
        }
        return null;
    }

    /**
     * Factory that builds the div through the three-argument constructor.
     */
    public static class Ceator implements ComponentCreator {
        @Override
        public WXComponent createInstance(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
            return new ListRelatedDiv(instance, parent, basicComponentData);
        }
    }

    public String getListName() {
        return listName;
    }

    @Override
    protected WXFrameLayout initComponentHostView(@NonNull Context context) {
        WXFrameLayout hostView = super.initComponentHostView(context);
        // Alpha 0 keeps the div invisible until the first scroll event past fromOffset.
        hostView.setAlpha(0);
        return hostView;
    }

    @Override
    protected void onFinishLayout() {
        super.onFinishLayout();

    }

    @WXComponentProp(name = "fromOffset")
    public void setFromOffset(String fromOffset) {
        if (fromOffset != null) {
            // A null value is ignored and the previous offset kept; otherwise the number is
            // converted to real pixels by the instance viewport width.
            this.fromOffset = WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(fromOffset), getInstance().getInstanceViewPortWidth());
        }

    }

    public void setList(WXListExComponent listComponent) {
        // A null list is ignored; otherwise the listener is moved from the old list to the new
        // one, so only one list drives the fade.
        if (listComponent != null) {
            if (listRef != null && listRef.get() != null) {
                listRef.get().removeOnScrolledEvent(scrollListener);
            }
            if (listRef != null) {
                listRef.clear();
            }
            listRef = new WeakReference<WXListExComponent>(listComponent);
            listComponent.addOnScrolledEvent(scrollListener);
        }
    }

    @WXComponentProp(name = "listName")
    public void setListName(String pageName) {
        this.listName = pageName;
        if (!TextUtils.isEmpty(this.listName)) {
            // The list must already be in the component tree when listName is set, or nothing is
            // bound.
            WXVContainer root = getParent();
            while (root.getParent() != null) {
                root = root.getParent();
            }
            setList(findList(root));
        }
    }

    @WXComponentProp(name = "toOffset")
    public void setToOffset(String toOffset) {
        if (toOffset != null) {
            this.toOffset = WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(toOffset), getInstance().getInstanceViewPortWidth());
        }
    }

    @Override
    public void updateExtra(Object data) {
        super.updateExtra(data);
    }

    // Fades the host view in as the list scrolls from fromOffset to toOffset
    WXListExComponent.OnScrolledEvent scrollListener = new WXListExComponent.OnScrolledEvent() {

        @Override
        public void onScrolled(int dx, int dy) {
            // An empty or inverted range, including the default where both offsets are 0, disables
            // the fade and leaves alpha unchanged.
            if (toOffset <= fromOffset) {
                return;
            }
            if (getHostView() == null) {
                return;
            }
            // dy is compared directly with the offsets. Example: fromOffset 100 and toOffset 300
            // with dy 200 gives (200 - 100) / 200 = 0.5 alpha.
            if (dy <= fromOffset) {
                getHostView().setAlpha(0);
            } else if (dy >= toOffset) {
                getHostView().setAlpha(1);
            } else {
                getHostView().setAlpha((dy - fromOffset) / (toOffset - fromOffset));
            }
        }
    };
}
