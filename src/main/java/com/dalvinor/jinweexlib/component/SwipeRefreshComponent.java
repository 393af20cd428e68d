/*
 * Wraps a SwipeRefreshLayout subclass as a Weex container so that pulling the content down sends a
 * "refresh" event to JS. JS drives the spinner through the "refreshing" prop. When that prop is
 * switched off, a "stopRefresh" event follows after the platform's medium animation time. Each
 * event fires only when the JS node has a listener for it, and destroy drops any stopRefresh that
 * is still pending.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;

import com.dalvinor.jinweexlib.componentView.SwipeRefreshGestureLayout;

import java.util.HashMap;
import java.util.Map;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.dom.WXEvent;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponentProp;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.utils.WXResourceUtils;

public class SwipeRefreshComponent extends WXVContainer implements SwipeRefreshLayout.OnRefreshListener {

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        return createRefreshView(context);
    }

    /**
     * Payload for both events; nothing is ever put into it, so JS receives an empty object.
     */
    Map<String,Object> params = new HashMap<>();

    /**
     * Created on the first stop, on the thread that calls setRefreshing, and reused for later
     * delayed posts.
     */
    private Handler handler;

    public SwipeRefreshComponent(WXSDKInstance instance, WXVContainer container, BasicComponentData basicComponentData) {
        super(instance, container, basicComponentData);
    }

    private SwipeRefreshGestureLayout createRefreshView(@NonNull Context context){
        SwipeRefreshGestureLayout refreshView = new SwipeRefreshGestureLayout(context);


        // Default grey spinner, which the "color" prop can replace.
        refreshView.setColorSchemeColors(0xFFCCCCCC);

        // Routes the pull gesture to onRefresh below.
        refreshView.setOnRefreshListener(this);
        return refreshView;
    }




    @Override
    public void addSubView(View child, int index) {
        super.addSubView(child, index);
    }


    @Override
    public void onRefresh() {
        WXEvent wxEvent = getEvents();
        String ref = getRef();
        // Fires only when the JS node registered a refresh listener.
        if(wxEvent.contains("refresh")){
            getInstance().fireEvent(ref,"refresh",params);
        }


    }


    @WXComponentProp(name = "color")
    public void setColor(String color){
        // Props can arrive before the host view exists; the value is then dropped, as it is for an
        // empty colour string.
        if(getHostView() == null || TextUtils.isEmpty(color)){
            return;
        }

        // Integer.MIN_VALUE is treated as a parse failure, so an unreadable colour leaves the
        // current one in place.
        int colorValue = WXResourceUtils.getColor(color);
        if(colorValue != Integer.MIN_VALUE){
            ((SwipeRefreshGestureLayout)getHostView()).setColorSchemeColors(colorValue);
        }
    }

    @WXComponentProp(name = "disabled")
    @Override
    public void setDisabled(boolean disabled){
        // disabled=true calls setEnabled(false), which turns off the pull gesture.
        if(getHostView() == null){
            return;
        }

        ((SwipeRefreshGestureLayout)getHostView()).setEnabled(!disabled);
    }

    @WXComponentProp(name = "refreshing")
    public void setRefreshing(boolean refreshing){
        if(getHostView() == null){
            return;
        }

        SwipeRefreshGestureLayout parentView = (SwipeRefreshGestureLayout)getHostView();

        // Returning on an unchanged state means a repeated value neither restarts the spinner nor
        // queues another stopRefresh.
        if(parentView.isRefreshing() == refreshing){
            return;
        }


        ((SwipeRefreshGestureLayout)getHostView()).setRefreshing(refreshing);

        if(!refreshing){


            if(handler == null){
                handler = new Handler();
            }
            // The delay equals the medium animation time, so the spinner can collapse before JS is
            // told.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // 交给js判断
                    WXEvent wxEvent = getEvents();
                    String ref = getRef();
                    if(wxEvent.contains("stopRefresh")){
                        getInstance().fireEvent(ref,"stopRefresh",params);
                    }

                }
            },getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));

        }
    }

    @Override
    public void destroy() {
        if(handler != null){
            // A null token clears every pending runnable, so no stopRefresh is sent after destroy.
            handler.removeCallbacksAndMessages(null);
        }
        super.destroy();
    }


 }
