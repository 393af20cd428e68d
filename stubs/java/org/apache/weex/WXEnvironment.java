// Stand-in for the Weex engine's WXEnvironment: holds the remote-debug settings callers write.
// It does not connect to any debug proxy.
package org.apache.weex;

public class WXEnvironment {
    public static boolean sRemoteDebugMode = false;
    public static String sRemoteDebugProxyUrl = "";
}
