// Stand-in for the Weex engine's image component: an ImageView that gets its picture through the
// image adapter given at initialize. No placeholder, quality or strategy handling.
package org.apache.weex.ui.component;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import org.apache.weex.WXSDKEngine;
import org.apache.weex.WXSDKInstance;
import org.apache.weex.adapter.IWXImgLoaderAdapter;
import org.apache.weex.ui.action.BasicComponentData;

public class WXImage extends WXComponent<ImageView> {

    public WXImage(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected ImageView initComponentHostView(Context context) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }

    /** "cover" crops, "contain" fits inside, anything else stretches. */
    public void setResize(String resize) {
        ImageView view = getHostView();
        if (view == null) {
            return;
        }
        if ("cover".equals(resize)) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if ("contain".equals(resize)) {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            view.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    public void setSrc(String src) {
        IWXImgLoaderAdapter adapter = WXSDKEngine.getIWXImgLoaderAdapter();
        if (src == null || getHostView() == null || adapter == null) {
            return;
        }
        String url = TextUtils.isEmpty(src.trim()) ? src : getInstance().rewriteUri(Uri.parse(src), "image").toString();
        adapter.setImage(url, getHostView());
    }
}
