package com.dalvinor.jinweexlib.adapter;

import android.net.Uri;
import android.text.TextUtils;

import com.dalvinor.jinweexlib.b.WeexPageImpl;
import com.dalvinor.jinweexlib.cache.ResourceCache;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.adapter.URIAdapter;

/**
 * Resolves a URI without a scheme against the bundle URL of the page that asks. URIs with a
 * scheme, and those of an instance that has no bundle URL yet, come back unchanged.
 */
public class UriAdapter implements URIAdapter {

    @Override
    public Uri rewrite(WXSDKInstance instance, String type, Uri uri) {
        if (instance == null || uri == null || !TextUtils.isEmpty(uri.getScheme())) {
            return uri;
        }
        String bundleUrl = WeexPageImpl.getBundleUrl(instance.getInstanceId());
        if (TextUtils.isEmpty(bundleUrl)) {
            return uri;
        }
        return Uri.parse(ResourceCache.resolveUrl(uri.toString(), bundleUrl));
    }
}
