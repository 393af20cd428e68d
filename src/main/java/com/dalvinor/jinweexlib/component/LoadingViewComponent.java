/*
 * Wraps a LoadingView as a Weex component and passes the animate, color and lineWidth properties
 * to it. Each setter does nothing while the host view is null. Destroy stops the animation and
 * makes the view transparent before the base class cleanup.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.dalvinor.jinweexlib.componentView.LoadingView;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXComponentProp;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.utils.WXResourceUtils;
import org.apache.weex.utils.WXUtils;
import org.apache.weex.utils.WXViewUtils;

public class LoadingViewComponent extends WXComponent {

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        getClass().getName();
        return new LoadingView(context);
    }

    public LoadingViewComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);

    }

    /**
     * Builds a LoadingView the same way initComponentHostView does.
     */
    private LoadingView createLoadingView(@NonNull Context context) {
        getClass().getName();
        return new LoadingView(context);
    }

    @Override
    public void destroy() {
        // Runs before super.destroy, so the host view is stopped and hidden before the base class
        // destroys the component.
        setAnimate(false);
        if (getHostView() != null) {
            ((LoadingView) getHostView()).setAlpha(0);
        }
        super.destroy();
    }

    @WXComponentProp(name = "animate")
    public void setAnimate(boolean animate) {
        getClass().getName();
        if (getHostView() != null) {
            ((LoadingView) getHostView()).setAnimate(animate);
        }
    }

    @WXComponentProp(name = "color")
    public void setColor(String color) {
        if (getHostView() != null && !TextUtils.isEmpty(color)) {
            int _color = WXResourceUtils.getColor(color);

            // A result of Integer.MIN_VALUE is skipped, so an unparsed color string leaves the
            // previous color in place.
            if (_color != Integer.MIN_VALUE) {
                ((LoadingView) getHostView()).setColor(_color);
            }
        }
    }

    @WXComponentProp(name = "lineWidth")
    public void setLineWidth(String lineWidth) {
        // The width is converted to real pixels by the instance viewport width and truncated to an
        // int.
        if (getHostView() != null && lineWidth != null) {
            ((LoadingView) getHostView()).setLineWidth((int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(lineWidth), getInstance().getInstanceViewPortWidth()));
        }
    }
}
