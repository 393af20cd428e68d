// Stand-in for the Weex engine's image loader interface: WXImage.setSrc hands the image URL and
// the host ImageView to it. Quality and loading strategies are not modelled.
package org.apache.weex.adapter;

import android.widget.ImageView;

public interface IWXImgLoaderAdapter {
    void setImage(String url, ImageView view);
}
