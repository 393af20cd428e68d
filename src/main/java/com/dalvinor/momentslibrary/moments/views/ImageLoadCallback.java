package com.dalvinor.momentslibrary.moments.views;

import android.graphics.Bitmap;
import android.view.View;

import com.dalvinor.momentslibrary.utils.ImageLoader;

import java.lang.ref.WeakReference;

/**
 * Redraws a list row once the loader has put a picture into one of its image views. The row is
 * held weakly, so a pending load does not keep a recycled row alive.
 */
final class ImageLoadCallback implements ImageLoader.LoadCallback {
    private final WeakReference<View> viewRef;

    ImageLoadCallback(View view) {
        this.viewRef = new WeakReference<View>(view);
    }

    @Override
    public void onResult(boolean success, Bitmap bitmap) {
        View view = viewRef.get();
        if (success && view != null) {
            view.invalidate();
        }
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }
}
