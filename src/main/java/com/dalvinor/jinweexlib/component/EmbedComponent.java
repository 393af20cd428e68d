/*
 * Hosts a nested Weex page inside a div's FrameLayout, using a WeexPageImpl controller created in
 * the constructor. renderNewURL stores src and params and calls load, which hands them to the
 * controller's render together with this component as the callback. The callback methods put the
 * created view into the host layout, or, for a network error code, a tappable error image that
 * retries. Each callback result is also forwarded to an optional IWXRenderListener. Appear,
 * disappear and destroy are passed on to the controller.
 */
package com.dalvinor.jinweexlib.component;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.b.WeexHost;
import com.dalvinor.jinweexlib.b.WeexPageImpl;

import org.apache.weex.IWXRenderListener;
import org.apache.weex.WXSDKInstance;
import org.apache.weex.annotation.Component;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.NestedContainer;
import org.apache.weex.ui.component.WXDiv;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.utils.WXLogUtils;
import org.apache.weex.utils.WXViewUtils;

@Component(lazyload = false)
public class EmbedComponent extends WXDiv implements WeexHost.RenderCallback, NestedContainer {

    private WeexHost.WeexPage controller;
    private String src;
    private String params;

    /**
     * Static, so every instance shares these sizes; each constructor recomputes them from its own
     * viewport width, so they hold the values of the most recently created component.
     */
    private static int placeholderWidth = (int) WXViewUtils.getRealPxByWidth(270, 750);
    private static int placeholderHeight = (int) WXViewUtils.getRealPxByWidth(260, 750);

    public void setOnRenderListener(IWXRenderListener listener) {
        renderListener = listener;
    }

    private IWXRenderListener renderListener;

    public EmbedComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        controller = new WeexPageImpl(this);
        placeholderWidth = (int) WXViewUtils.getRealPxByWidth(270, instance.getInstanceViewPortWidth());
        placeholderHeight = (int) WXViewUtils.getRealPxByWidth(260, instance.getInstanceViewPortWidth());
    }

    @Override
    public void destroy() {
        super.destroy();
        if (controller != null) {
            controller.destroy();
        }
        // Clearing src means a later reload renders with a null src unless renderNewURL sets a new
        // one.
        src = null;
    }

    public WXSDKInstance getNestedInstance() {
        return controller.getInstance();
    }

    public String getParams() {
        return params;
    }

    public String getSrc() {
        return src;
    }

    public void onAppear() {
        if (controller != null) {
            controller.onViewAppear();
        }
    }

    public void onDisappear() {
        if (controller != null) {
            controller.onViewDisappear();
        }
    }

    @Override
    public void onRefreshSuccess(int width, int height) {
        if (renderListener != null) {
            renderListener.onRefreshSuccess(getNestedInstance(), width, height);
        }
    }

    @Override
    public void onRenderSuccess(int width, int height) {
        if (renderListener != null) {
            renderListener.onRenderSuccess(getNestedInstance(), width, height);
        }
    }

    @Override
    public void onWeexViewCreated(View view) {
        // The host view is cast to FrameLayout, and removeAllViews leaves the new page view as its
        // only child, replacing any earlier page or error image.
        FrameLayout layout = (FrameLayout) getHostView();
        layout.removeAllViews();
        layout.addView(view);
        if (renderListener != null) {
            renderListener.onViewCreated(getNestedInstance(), view);
        }

    }

    @Override
    public void onWeexViewCreatedException(String code, String msg) {
        // Only this code gets the error image; every code, this one included, is still forwarded
        // to the listener below.
        if (TextUtils.equals(code, "wx_network_error")) {
            // Show a tappable error image that retries loading the page
            final ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.weex_error);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(placeholderWidth, placeholderHeight);
            lp.gravity = Gravity.CENTER;
            imageView.setLayoutParams(lp);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setAdjustViewBounds(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is removed and the view disabled before load, so repeated taps
                    // start only one retry; if that retry fails with a network error too, a fresh
                    // image replaces this one.
                    imageView.setOnClickListener(null);
                    imageView.setEnabled(false);
                    load();
                }
            });
            FrameLayout layout = (FrameLayout) getHostView();
            layout.removeAllViews();
            layout.addView(imageView);
            WXLogUtils.e("WXEmbed", "NetWork failure :" + code + ",\n error message :" + msg);
        }
        if (renderListener != null) {
            renderListener.onException(getNestedInstance(), code, msg);
        }

    }

    protected final void load() {
        // Always renders the current src and params, so reload repeats the last URL given to
        // renderNewURL.
        controller.render(src, params, getContext(), getInstance(), this, false);
    }

    @Override
    public void reload() {
        load();
    }

    @Override
    public void renderNewURL(String url) {
        // The one-argument form resets params to null rather than keeping the previous ones.
        renderNewURL(url, null);
    }

    public void renderNewURL(String url, String params) {
        this.src = url;
        this.params = params;
        load();
    }

    /**
     * The listener is ignored; nested page events reach callers only through setOnRenderListener.
     */
    @Override
    public void setOnNestEventListener(OnNestedInstanceEventListener listener) {

    }

    @Override
    public ViewGroup getViewContainer() {
        return (ViewGroup)getHostView();
    }
}
