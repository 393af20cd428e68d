// Stand-in for the Weex engine's module base class: holds the instance the module serves.
// The stand-in engine runs no script, so it creates no modules and calls no @JSMethod or lifecycle hook.
package org.apache.weex.common;

import org.apache.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityDestroy() {
    }
}
