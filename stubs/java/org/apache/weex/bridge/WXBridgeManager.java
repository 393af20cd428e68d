// Stand-in for the Weex engine's bridge to the script engine. There is no script engine here, so
// fired events reach no receiver.
package org.apache.weex.bridge;

import java.util.Map;

public class WXBridgeManager {
    private static final WXBridgeManager instance = new WXBridgeManager();

    public static WXBridgeManager getInstance() {
        return instance;
    }

    public void fireEvent(String instanceId, String ref, String type, Map<String, Object> data, Map<String, Object> domChanges) {
    }
}
