/*
 * A SwipeRefreshLayout that passes touches to a Weex gesture listener and allows pull-to-refresh
 * only while a child list is scrolled to its top. Adding a BounceRecyclerView child through either
 * addView overload gives its inner list a new LinearLayoutManager and a scroll listener. Both that
 * scroll listener and the setEnabled override use the manager's first fully visible position to
 * decide whether refreshing is enabled.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.apache.weex.ui.view.gesture.WXGesture;
import org.apache.weex.ui.view.gesture.WXGestureObservable;
import org.apache.weex.ui.view.listview.WXRecyclerView;
import org.apache.weex.ui.view.refresh.wrapper.BounceRecyclerView;

/**
 * 手势刷新控件
 */
public class SwipeRefreshGestureLayout extends SwipeRefreshLayout implements WXGestureObservable {

    private WXGesture gestureListener;
    /**
     * Stays null until a BounceRecyclerView child is bound; while it is null, setEnabled passes
     * its argument through unchanged.
     */
    private LinearLayoutManager layoutManager;

    public SwipeRefreshGestureLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshGestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 监听RecyclerView是否到顶
     */
    private void bindRecyclerView(View view) {
        if (view instanceof BounceRecyclerView) {
            WXRecyclerView recyclerView = ((BounceRecyclerView) view).getInnerView();
            // The inner list gets this manager so that its item positions can be queried later
            // from here.
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            //监听列表滚动
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    //判断当前完全可见item是否是第一个，如果是则启用刷新控件，否则反之
                    SwipeRefreshGestureLayout.super.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0);

                }
            });
        }
    }

    @Override
    public boolean canChildScrollUp() {
        try {
            //出现异常时视为不能向上滚动
            return super.canChildScrollUp();
        } catch (Exception e) {
            return false;
        }

    }

    @Override
    public void addView(View child) {
        super.addView(child);
        bindRecyclerView(child);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        bindRecyclerView(child);
    }

    @Override
    public WXGesture getGestureListener() {
        return gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        if (null != gestureListener) {
            // The touch counts as consumed if either the refresh layout or the gesture listener
            // handled it.
            result |= gestureListener.onTouch(this, event);
        }
        return result;
    }

    @Override
    public void registerGestureListener(WXGesture listener) {
        this.gestureListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled && layoutManager != null) {
            // Enabling is honored only at the top of the list: if the first fully visible item is
            // at position 3, setEnabled(true) becomes setEnabled(false). Disabling is always
            // applied.
            enabled = layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
        }
        super.setEnabled(enabled);
    }
}
