// Stand-in for the Weex engine's list wrapper: a FrameLayout holding one WXRecyclerView.
// It has no bounce, pull-to-refresh or load-more headers.
package org.apache.weex.ui.view.refresh.wrapper;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.apache.weex.ui.view.listview.WXRecyclerView;

public class BounceRecyclerView extends FrameLayout {
    private final WXRecyclerView innerView;

    public BounceRecyclerView(Context context) {
        super(context);
        innerView = new WXRecyclerView(context);
        addView(innerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public WXRecyclerView getInnerView() {
        return innerView;
    }
}
