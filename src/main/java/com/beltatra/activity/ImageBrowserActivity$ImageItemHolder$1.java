package com.beltatra.activity;

import android.graphics.Bitmap;

import com.beltatra.utils.ImageDownloader;

final class ImageBrowserActivity$ImageItemHolder$1 implements ImageDownloader.BitmapCallback {
    final ImageBrowserActivity.ImageItemHolder holder;

    ImageBrowserActivity$ImageItemHolder$1(ImageBrowserActivity.ImageItemHolder imageHolder) {
        this.holder = imageHolder;
    }

    @Override
    public final void onResult(boolean result, Bitmap bitmap) {
        // Once the holder is marked loaded, late results are ignored so they cannot replace the
        // image already shown.
        if (result && !this.holder.loaded) {
            this.holder.imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public final Bitmap fetchBitmap(String origin) {
        return null;
    }
}
