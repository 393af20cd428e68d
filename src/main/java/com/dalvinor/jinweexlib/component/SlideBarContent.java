/*
 * A plain Weex div whose only role is its type: SlideBar checks for it to choose which child
 * becomes the drawer's visible item view.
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

public class SlideBarContent extends WXDiv {

    public SlideBarContent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected WXFrameLayout initComponentHostView(@NonNull Context context) {
        return super.initComponentHostView(context);
    }

    /**
     * Factory that builds a SlideBarContent from the given instance, parent and component data.
     */
    public static class Ceator implements ComponentCreator {
        @Override
        public WXComponent createInstance(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
            return new SlideBarContent(instance, parent, basicComponentData);
        }
    }
}
