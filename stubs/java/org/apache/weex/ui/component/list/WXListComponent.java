// Stand-in for the Weex engine's list component: shows its child components' views as the rows of
// the inner RecyclerView. No cell recycling, sticky headers or load-more.
package org.apache.weex.ui.component.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.ui.view.refresh.wrapper.BounceRecyclerView;

public class WXListComponent extends WXVContainer<BounceRecyclerView> {

    /** The lazy flag is not used: the stand-in makes every view when asked. */
    public WXListComponent(WXSDKInstance instance, WXVContainer parent, boolean lazy, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected BounceRecyclerView initComponentHostView(Context context) {
        BounceRecyclerView view = new BounceRecyclerView(context);
        view.getInnerView().setAdapter(new RowAdapter());
        return view;
    }

    /** The child views are the adapter's rows; they are not added to the wrapper directly. */
    @Override
    public void addSubView(View child, int index) {
        if (getHostView() != null) {
            getHostView().getInnerView().getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void remove(WXComponent child, boolean destroy) {
        super.remove(child, destroy);
        if (getHostView() != null) {
            getHostView().getInnerView().getAdapter().notifyDataSetChanged();
        }
    }

    private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout row = new FrameLayout(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FrameLayout row = (FrameLayout) holder.itemView;
            row.removeAllViews();
            View view = getChild(position).getHostView();
            if (view == null) {
                return;
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            row.addView(view);
        }

        @Override
        public int getItemCount() {
            return getChildCount();
        }
    }
}
