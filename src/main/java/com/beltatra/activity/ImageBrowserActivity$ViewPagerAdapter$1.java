package com.beltatra.activity;

import com.beltatra.photoView.PhotoViewGestures;

final class ImageBrowserActivity$ViewPagerAdapter$1 implements PhotoViewGestures.OnScaleListener {

    final ImageBrowserActivity.ViewPagerAdapter adapter;
    
    ImageBrowserActivity$ViewPagerAdapter$1(ImageBrowserActivity.ViewPagerAdapter adapter2) {
        this.adapter = adapter2;
    }

    @Override
    public final void onScale() {
        if (this.adapter.activity.photoGestures == null) {
            this.adapter.activity.finish();
        }
    }
}
