package com.dalvinor.momentslibrary.moments.views;

import com.beltatra.utils.views.PagePoints;

/**
 * A tap on one of the page points under the faces panel turns to that page.
 */
final class PagerPointClickListener implements PagePoints.OnPointClickListener {
    private final MomentsFacesFragment fragment;

    PagerPointClickListener(MomentsFacesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPointClick(int pointIndex) {
        fragment.pager.setCurrentItem(pointIndex);
    }
}
