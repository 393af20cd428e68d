// Stand-in for the Weex engine's component factory interface.
package org.apache.weex.ui;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXVContainer;

import java.lang.reflect.InvocationTargetException;

public interface ComponentCreator {
    WXComponent createInstance(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData)
            throws IllegalAccessException, InvocationTargetException, InstantiationException;
}
