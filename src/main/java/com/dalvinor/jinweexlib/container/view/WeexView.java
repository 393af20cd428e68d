/*
 * Hosts one Weex page in a FrameLayout that attaches itself to the given parent and starts
 * rendering source with params at construction. It swaps in the rendered view when it is created,
 * ignores the render events and destroys the page when detached from the window.
 */
package com.dalvinor.jinweexlib.container.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalvinor.jinweexlib.b.WeexHost;
import com.dalvinor.jinweexlib.b.WeexPageImpl;

/**
 * A Weex page rendered into a container the caller gives. The view adds itself to the parent
 * and releases its page when it leaves the window.
 */
public class WeexView extends FrameLayout implements WeexHost.RenderCallback {
    private WeexHost.WeexPage page;

    public WeexView(Context context, ViewGroup parent, String source, String params) {
        super(context);
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page = new WeexPageImpl(this);
        page.render(source, params, context, null, null, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (page != null) {
            page.destroy();
            // Cleared so a later detach does nothing; the page is not rendered again if the view
            // is reattached.
            page = null;
        }
    }

    @Override
    public void onWeexViewCreated(View view) {
        removeAllViews();
        addView(view);
    }

    @Override
    public void onRenderSuccess(int width, int height) {
    }

    @Override
    public void onRefreshSuccess(int width, int height) {
    }

    @Override
    public void onWeexViewCreatedException(String errCode, String msg) {
    }
}
