// Stand-in for the Weex engine's script callback: native code answers a script call through it.
package org.apache.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
