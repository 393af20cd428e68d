/*
 * Drives a ViewPager from a caller-supplied list of fragments. The constructor registers the
 * adapter as both the pager's adapter and its page-change listener, so constructing it is enough
 * to wire the pager. instantiateItem adds a fragment to the FragmentManager the first time its
 * page is needed and returns the fragment's root view as the page key; isViewFromObject compares
 * by identity, and destroyItem only detaches that view, leaving the fragment added. onPageSelected
 * pauses the fragment at currentPosition and resumes the new page's fragment, then records the new
 * index.
 */
package com.beltatra.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.beltatra.fragment.BaseFragment;

import java.util.List;

/**
 * ViewPager adapter that shows a fixed list of fragments.
 */

public class FragmentViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Page positions index this list directly, and getCount reads its size on each call.
     */
    private List<Fragment> fragments;
    private FragmentManager fragmentManager;
    /**
     * Index of the page last treated as selected; starts at 0, matching the pager's default first
     * page.
     */
    private int currentPosition = 0;
    private ViewPager viewPager;

    public FragmentViewPagerAdapter(FragmentManager fm, ViewPager vp, List<Fragment> fragments) {
        this.fragments = fragments;
        this.fragmentManager = fm;
        this.viewPager = vp;

        this.viewPager.setAdapter(this);
        this.viewPager.addOnPageChangeListener(this);
    }

    @Override
    public int getCount() {
        // return the number of fragments.
        return this.fragments.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Skips positions past the end of the list, so destroying a page whose fragment is no
        // longer listed does nothing.
        if(position<fragments.size()) {
            // Only the view is removed; the fragment stays added, so a later instantiateItem skips
            // the transaction and reattaches the same view.
            container.removeView(fragments.get(position).getView());
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = fragments.get(position);
        // Each fragment goes through the add transaction once; later calls for the same position
        // reuse it.
        if(!fragment.isAdded()) {
            // load
            if(fragment instanceof BaseFragment){
                ((BaseFragment)fragment).loaded = true;
            }
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Added without a container id, tagged with its simple class name, so two fragments of
            // the same class share one tag.
            ft.add(fragment, fragment.getClass().getSimpleName());
            ft.commitAllowingStateLoss();
            // Runs the commit at once so the fragment's lifecycle has run before getView is read
            // below; commitAllowingStateLoss avoids the exception a plain commit throws after
            // state is saved.
            fragmentManager.executePendingTransactions();
        }

        // A view that still has a parent would make addView throw, so it is only attached when
        // detached.
        if(fragment.getView() != null
                && fragment.getView().getParent() == null){
            container.addView(fragment.getView());
        }
        // Only the page the pager currently shows gets its shown flag set.
        if(position == viewPager.getCurrentItem()){
            if(fragment instanceof BaseFragment){
                if(!((BaseFragment) fragment).shown) {
                    ((BaseFragment) fragment).shown = true;
                }
            }
        }

        return fragment.getView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Example: moving from page 0 to page 2 pauses fragment 0, resumes fragment 2 if it is
        // added, and stores 2.
        fragments.get(currentPosition).onPause();
        // A selected page's fragment may not be added yet; it is then left for instantiateItem.
        if(fragments.get(position).isAdded()){
            fragments.get(position).onResume();
        }
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
