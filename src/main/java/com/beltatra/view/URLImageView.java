/*
 * Shows a picture given by web address. A non-empty address goes to the shared ImageDownloader,
 * keyed by its MD5 hash. A null or empty address instead cancels this view's pending display and
 * clears the picture.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;

/**
 * An image shown from a web address, loaded and cached by ImageDownloader.
 */
public class URLImageView extends ImageView {
    public URLImageView(Context context) {
        super(context);
    }

    public URLImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURL(String url) {
        if (url == null || url.length() == 0) {
            ImageDownloader.cancelDisplay(this);
            setImageDrawable(null);
            return;
        }
        // Example: the same address always gives the same hash, so two views showing one address
        // share one cache key.
        ImageDownloader.getInstance().displayImage(url, HashUtils.md5(url), this, true);
    }
}
