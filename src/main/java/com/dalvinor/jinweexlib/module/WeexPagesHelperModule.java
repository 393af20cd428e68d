/*
 * Lets a Weex script ask ComponentViewManager, on the UI thread, to show pages for its own
 * instance.
 */
package com.dalvinor.jinweexlib.module;

import com.dalvinor.jinweexlib.componentView.ComponentViewManager;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.common.WXModule;

public class WeexPagesHelperModule extends WXModule {
    @JSMethod(uiThread = true)
    public void show() {
        ComponentViewManager.showPages(mWXSDKInstance.getInstanceId());
    }
}
