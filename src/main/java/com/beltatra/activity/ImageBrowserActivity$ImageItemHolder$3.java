package com.beltatra.activity;

import android.graphics.Bitmap;

import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.ImageDownloader;

final class ImageBrowserActivity$ImageItemHolder$3 implements ImageDownloader.BitmapCallback {
    final ImageBrowserActivity.ImageItemHolder holder;

    ImageBrowserActivity$ImageItemHolder$3(ImageBrowserActivity.ImageItemHolder holder2) {
        this.holder = holder2;
    }

    @Override
    public final void onResult(boolean result, Bitmap bitmap) {
        // A null bitmap counts as a failure even when result is true.
        if (!result || bitmap == null) {
            // Load failed: download the image again if possible, otherwise show the failure placeholder
            if (this.holder.imageData.getImageInfo().downloadable) {
                ImageDownloader.getInstance().displayImage(this.holder.imageData.getImageUrl(), this.holder.imageData.getImageInfo().getFilePath(), this.holder.imageView, false, new ImageBrowserActivity$ImageItemHolder$3$1(this));
            } else {
                this.holder.imageView.setImageResource(R.drawable.photo_placeholder_fail);
            }
        } else if (BitmapUtil.isOversized(bitmap.getWidth(), bitmap.getHeight())) {
            // 1 is View.LAYER_TYPE_SOFTWARE, so bitmaps that BitmapUtil.isOversized flags are
            // drawn without a hardware layer.
            this.holder.imageView.setLayerType(1, null);
            this.holder.imageView.setImageBitmap(bitmap);
        } else {
            this.holder.imageView.setImageBitmap(bitmap);
        }
        // Runs on every path, including failure and a retry still in progress, so loaded is true
        // even before the retry answers.
        this.holder.progressView.setVisibility(8);
        this.holder.loaded = true;
    }

    @Override
    public final Bitmap fetchBitmap(String origin) {
        return null;
    }
}
