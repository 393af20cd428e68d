/*
 * Registers a Weex div component whose host view is the frame layout that WXDiv builds, and adds
 * no behaviour of its own; the nested creator is the factory Weex calls to build each instance.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.ComponentCreator;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXDiv;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.ui.view.WXFrameLayout;

public class SlideBarMenu extends WXDiv {

    /**
     * Factory handed to Weex at registration; each createInstance call returns a new SlideBarMenu
     * bound to the given instance, parent and node data.
     */
    public static class Ceator implements ComponentCreator {
        @Override
        public WXComponent createInstance(WXSDKInstance instance,WXVContainer parent,BasicComponentData basicComponentData) {
            return new SlideBarMenu(instance,parent,basicComponentData);
        }
    }

    public SlideBarMenu(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected WXFrameLayout initComponentHostView(@NonNull Context context) {
        return super.initComponentHostView(context);
    }


}
