/*
 * Animator listener that treats each animated float as a fade level. It writes that level into the
 * alpha byte of the title view's background, sets the content view's opacity to it and records it
 * in the fragment's package-visible alpha field. For example, 0.5 gives (int)127.5 = 127 in bits
 * 24 to 31, OR'd with rgb, which must carry no alpha bits of its own.
 */
package com.beltatra.fragment;

import android.animation.ValueAnimator;
import android.view.View;

final class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final int rgb;
    final View titleView;
    final View contentView;
    final XWalkViewFragment fragment;
    AlphaUpdateListener(XWalkViewFragment fragment, int rgb, View titleView, View contentView) {
        this.fragment = fragment;
        this.rgb = rgb;
        this.titleView = titleView;
        this.contentView = contentView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Object value = animation.getAnimatedValue();
        float alpha = (Float) value;
        titleView.setBackgroundColor(((int) (255 * alpha)) << 24 | rgb);
        contentView.setAlpha((Float) value);
        fragment.alpha = (Float) value;
    }

}
