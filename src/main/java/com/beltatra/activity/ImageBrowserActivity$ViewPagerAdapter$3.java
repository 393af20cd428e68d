package com.beltatra.activity;

import com.beltatra.photoView.PhotoViewGestures;

final class ImageBrowserActivity$ViewPagerAdapter$3 implements PhotoViewGestures.OnScaleListener {
    final ImageBrowserActivity.ViewPagerAdapter adapter;

    ImageBrowserActivity$ViewPagerAdapter$3(ImageBrowserActivity.ViewPagerAdapter adapter2) {
        this.adapter = adapter2;
    }

    @Override
    public final void onScale() {
        // The same rule as the first scale listener: the activity finishes only when photoGestures
        // is null.
        if (this.adapter.activity.photoGestures == null) {
            this.adapter.activity.finish();
        }
    }
}
