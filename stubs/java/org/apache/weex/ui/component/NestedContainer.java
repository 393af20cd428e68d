// Stand-in for the Weex engine's interface of a component that hosts a nested page.
package org.apache.weex.ui.component;

import android.view.ViewGroup;

public interface NestedContainer {
    void renderNewURL(String url);

    void reload();

    void setOnNestEventListener(OnNestedInstanceEventListener listener);

    ViewGroup getViewContainer();

    interface OnNestedInstanceEventListener {
    }
}
