/*
 * ViewPager whose swipe paging is off until setScanScroll(true) is called; code can still change
 * pages through setCurrentItem.
 */
package com.beltatra.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class IndexViewPager extends ViewPager {

    private boolean scanScrollEnabled = false;

    public IndexViewPager(Context context) {
        super(context);
    }

    public IndexViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean s)
    {
        scanScrollEnabled = s;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    // called when you move the screen with your finger

    @Override
    public boolean onTouchEvent(MotionEvent arg0) {
        // With paging off the touch is not consumed. An IllegalArgumentException from the
        // superclass handling is swallowed and reported as not consumed.
        try {
            if(scanScrollEnabled)
                return super.onTouchEvent(arg0);
            else
                return false;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(scanScrollEnabled)
            return super.onInterceptTouchEvent(ev);
        else
        {
            // With paging off, the parent is asked not to intercept this gesture, and returning
            // false lets child views receive it instead of the pager.
            this.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    }

}
