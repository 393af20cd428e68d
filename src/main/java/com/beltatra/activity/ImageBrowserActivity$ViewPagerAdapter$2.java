package com.beltatra.activity;

import android.view.View;

final class ImageBrowserActivity$ViewPagerAdapter$2 implements View.OnLongClickListener {

    final ImageBrowserActivity.ViewPagerAdapter adapter;
    
    ImageBrowserActivity$ViewPagerAdapter$2(ImageBrowserActivity.ViewPagerAdapter adapter2) {
        this.adapter = adapter2;
    }

    @Override
    public final boolean onLongClick(View view) {
        // A long press does the same as a click on clickTarget.
        this.adapter.activity.clickTarget.callOnClick();
        // Returning true consumes the long press.
        return true;
    }
}
