/*
 * Debounced task whose trigger reloads the slide menus through WebViewBaseFragment, skipping the
 * reload once the bridge's fragment has no activity.
 */
package com.beltatra.fragment;

import com.beltatra.utils.DebounceTask;

final class BaseTimedTask extends DebounceTask {
    final WebViewBaseFragment.JsBridge bridge;

    private BaseTimedTask(WebViewBaseFragment.JsBridge bridge) {
        super();
        this.bridge = bridge;
    }

    @Override
    protected void onTriggered() {
        if (bridge.fragment.getActivity() == null) {
            return;
        }
        WebViewBaseFragment.reloadMenus();
    }
}
