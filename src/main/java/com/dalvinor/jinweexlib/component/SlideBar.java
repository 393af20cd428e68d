/*
 * A Weex container that lays its children into a SwipeDrawerView. A SlideBarContent child becomes
 * the visible item view and a SlideBarMenu child becomes the hidden view revealed by sliding. When
 * the drawer opens, a transparent MaskView is laid over the instance root view to catch touches;
 * leaving the open state or tapping the mask removes it. The hidden width starts at 0 and is set
 * in pixels from the slideWidth attribute.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalvinor.jinweexlib.componentView.SwipeDrawerView;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.ComponentCreator;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXComponentProp;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.utils.WXUtils;
import org.apache.weex.utils.WXViewUtils;

public class SlideBar extends WXVContainer {
    public SlideBar(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }
    /**
     * Non-null only while the drawer is open; created on Open and removed on any other state or by
     * hideMask.
     */
    MaskView maskView;
    @Override
    protected View initComponentHostView(@NonNull Context context) {

        return createSlideDrawer(context);
    }

    private SwipeDrawerView createSlideDrawer(@NonNull Context context) {

        SwipeDrawerView swipeBackLayout = new SwipeDrawerView(context);
        swipeBackLayout.setHiddenViewWidth(0);
        swipeBackLayout.setOnSwipeStatusListener(new SwipeDrawerView.SwipeStatusListener() {
            @Override
            public void onStatusChanged(SwipeDrawerView.SwipeState swipeState) {
                if (swipeState == SwipeDrawerView.SwipeState.Open) {
                    // Created once per opening, so a repeated Open while the mask exists adds
                    // nothing. It is sized to the root view's current size and brought to the
                    // front so it sits above the page.
                    if (maskView == null) {
                        maskView = new MaskView(getContext());
                        maskView.setBackgroundColor(Color.TRANSPARENT);
                        ((ViewGroup) getInstance().getRootView()).addView(maskView, new ViewGroup.LayoutParams(getInstance().getRootView().getWidth(), getInstance().getRootView().getHeight()));
                        ((ViewGroup) getInstance().getRootView()).bringChildToFront(maskView);
                    }

                } else {
                    if (maskView != null) {
                        ((ViewGroup) getInstance().getRootView()).removeView(maskView);
                        maskView = null;
                    }

                }
            }

            @Override
            public void onStartCloseAnimation() {

            }

            @Override
            public void onStartOpenAnimation() {

            }
        });
        return swipeBackLayout;
    }


    @Override
    public void addChild(WXComponent child) {
        // Passes index -1 so the one-argument form takes the same path as an explicit index.
        this.addChild(child, -1);
    }

    @Override
    public void addChild(WXComponent child, int index) {
        super.addChild(child, index);
    }

    @Override
    public void addSubView(View child, int index) {
        ((SwipeDrawerView) getHostView()).addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ViewGroup.LayoutParams getChildLayoutParams(WXComponent child, View childView, int width, int height,
                                                       int left, int right,
                                                       int top, int bottom) {
        // Each child is forced to fill the drawer with no margins, whatever layout Weex computed.
        ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);
        }
        // The drawer is set to Close once both a content and a menu child have been seen,
        // whichever of them arrives second.
        if (child instanceof SlideBarContent) {
            content = (SlideBarContent) child;
            ((SwipeDrawerView) getHostView()).setItemView(content.getHostView());
            if (menu != null) {
                ((SwipeDrawerView) getHostView()).setSwipeState(SwipeDrawerView.SwipeState.Close);
            }
        }
        if (child instanceof SlideBarMenu) {
            menu = (SlideBarMenu) child;
            ((SwipeDrawerView) getHostView()).setHiddenView(menu.getHostView());
            if (content != null) {
                ((SwipeDrawerView) getHostView()).setSwipeState(SwipeDrawerView.SwipeState.Close);
            }
        }

        return layoutParams;
    }


    @Override
    public void remove(WXComponent child, boolean destroy) {
        super.remove(child, destroy);
    }

    private SlideBarMenu menu;
    private SlideBarContent content;

    @WXComponentProp(name = "slideWidth")
    public void setSlideWidth(String slideWidth) {
        // Converted from Weex units against the instance viewport width; ignored if null or before
        // the host view exists.
        if (slideWidth != null) {
            if (getHostView() != null)
                ((SwipeDrawerView) getHostView()).setHiddenViewWidth((int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(slideWidth), getInstance().getInstanceViewPortWidth()));
        }

    }


    /**
     * Full-window overlay that decides where each touch goes while the drawer is open.
     */
    class MaskView extends FrameLayout {

        public MaskView(@NonNull Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            if (getHostView() == null)
                return false;

            int location[] = new int[2];
            int slideLoacation[] = new int[2];

            // The touch is moved into window coordinates by adding the event position to the
            // mask's window location, so it can be compared with the drawer's window bounds.
            this.getLocationInWindow(location);
            ((SwipeDrawerView) getHostView()).getLocationInWindow(slideLoacation);

            location[0] += (int) ev.getX();
            location[1] += (int) ev.getY();


            // A touch inside the drawer's bounds but right of the hidden width returns false, so
            // the root view can offer it to the views beneath, and the mask is hidden 100 ms
            // later. With the drawer at window x 0, hidden width 600 and width 1080, a touch at x
            // 700 takes this branch. Any other touch hides the mask at once and is consumed.
            if (location[0] >= (slideLoacation[0] + ((SwipeDrawerView) getHostView()).getHiddenViewWidth()) &&
                    location[0] < (slideLoacation[0] + ((SwipeDrawerView) getHostView()).getWidth()) &&
                    location[1] >= slideLoacation[1] &&
                    location[1] < (slideLoacation[1] + ((SwipeDrawerView) getHostView()).getHeight())) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideMask();
                    }
                }, 100);

                return false;
            } else if (location[0] >= slideLoacation[0] &&
                    location[0] < (slideLoacation[0] + ((SwipeDrawerView) getHostView()).getWidth() - ((SwipeDrawerView) getHostView()).getHiddenViewWidth()) &&
                    location[1] >= slideLoacation[1] &&
                    location[1] < (slideLoacation[1] + ((SwipeDrawerView) getHostView()).getHeight())) {

            }
            hideMask();
            return true;
        }
    }
    /**
     * Removes the mask from the root view and closes the drawer; does nothing when no mask is
     * shown.
     */
    private void hideMask() {
        if (maskView != null) {
            ((ViewGroup) getInstance().getRootView()).removeView(maskView);
            maskView = null;

            ((SwipeDrawerView) getHostView()).setSwipeState(SwipeDrawerView.SwipeState.Close);
        }
    }
    /**
     * Factory that builds a SlideBar from the given instance, parent and component data.
     */
    public static class Ceator implements ComponentCreator {

        @Override
        public WXComponent createInstance(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
            return new SlideBar(instance, parent, basicComponentData);
        }
    }
}
