package com.beltatra.activity;

import android.view.View;

final class ImageBrowserActivity$ViewPagerAdapter$4 implements View.OnLongClickListener {
    final ImageBrowserActivity.ViewPagerAdapter adapter;

    ImageBrowserActivity$ViewPagerAdapter$4(ImageBrowserActivity.ViewPagerAdapter adapter2) {
        this.adapter = adapter2;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Forwards the long press to clickTarget's click handler and consumes it.
        this.adapter.activity.clickTarget.callOnClick();
        return true;
    }
}
