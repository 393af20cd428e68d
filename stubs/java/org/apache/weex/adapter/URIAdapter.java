// Stand-in for the Weex engine's URI adapter interface: WXSDKInstance.rewriteUri hands URIs to it.
package org.apache.weex.adapter;

import android.net.Uri;

import org.apache.weex.WXSDKInstance;

public interface URIAdapter {
    Uri rewrite(WXSDKInstance instance, String type, Uri uri);
}
