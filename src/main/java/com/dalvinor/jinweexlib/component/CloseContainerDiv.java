/*
 * An AnimationDiv whose host view, when tapped, asks WeexNavigatorModule to close the container of
 * the owning Weex instance, passing empty options and that instance's id; animation handling is
 * inherited unchanged.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.ComponentCreator;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.ui.view.WXFrameLayout;

public class CloseContainerDiv extends AnimationDiv {

    public CloseContainerDiv(WXSDKInstance instance, WXVContainer parent,
            BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    public CloseContainerDiv(WXSDKInstance instance, WXVContainer parent,
            String instanceId, boolean isLazy,
            BasicComponentData basicComponentData) {
        super(instance, parent, instanceId, isLazy, basicComponentData);
    }

    @Override
    protected WXFrameLayout initComponentHostView(@NonNull Context context) {
        WXFrameLayout rv = super.initComponentHostView(context);
        // The listener sits on the view the superclass created, so the whole div is the tap
        // target, and the instance id is read at the moment of the click.
        rv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WeexNavigatorModule.closeContainer(new JSONObject(),
                        CloseContainerDiv.this.getInstance().getInstanceId());
            }
        });
        return rv;
    }

    /**
     * Builds a CloseContainerDiv through the three-argument constructor.
     */
    public static class Ceator implements ComponentCreator {
        public WXComponent createInstance(WXSDKInstance instance,
                WXVContainer parent, BasicComponentData basicComponentData) {
            return new CloseContainerDiv(instance, parent, basicComponentData);
        }
    }

}
