package com.beltatra.activity;

import android.graphics.Bitmap;

import com.beltatra.utils.ImageDownloader;

final class ImageBrowserActivity$ImageItemHolder$3$1 implements ImageDownloader.BitmapCallback {
    final ImageBrowserActivity$ImageItemHolder$3 parent;

    ImageBrowserActivity$ImageItemHolder$3$1(ImageBrowserActivity$ImageItemHolder$3 bitmapCallback) {
        this.parent = bitmapCallback;
    }

    /**
     * Handles the retried download: only failure changes the view, by showing the failure
     * placeholder.
     */
    @Override
    public final void onResult(boolean result, Bitmap bitmap) {
        if (!result) {
            this.parent.holder.imageView.setImageResource(R.drawable.photo_placeholder_fail);
        }
    }

    @Override
    public final Bitmap fetchBitmap(String origin) {
        return null;
    }
}
