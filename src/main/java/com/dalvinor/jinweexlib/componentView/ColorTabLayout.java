/*
 * A TabLayout for Weex that shows each title as a custom TextView, colors it by selection, and
 * scales the selected tab up by the ratio of selected to normal text size. Style setters store a
 * value and call refreshTabs, which restyles every tab and pads the tab strip; the indicator
 * setters go straight to TabLayout. The selection listener and styleTab cast each tab's custom
 * view to TextView, as setTitles creates it. Touches reach TabLayout first and then any registered
 * Weex gesture listener.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.dalvinor.jinweexlib.util.ColorUtils;

import java.lang.reflect.Field;

import org.apache.weex.ui.view.gesture.WXGesture;
import org.apache.weex.ui.view.gesture.WXGestureObservable;

public class ColorTabLayout extends TabLayout implements WXGestureObservable {
    private WXGesture gestureListener;
    private boolean pendingSelection = true;

    /**
     * Sizes start in dp; setTextSize and setSelectedTextSize switch the unit to px, so values
     * passed to them are raw pixels.
     */
    private int textSizeUnit = TypedValue.COMPLEX_UNIT_DIP;
    private float textSize = 16;
    private int selectedTextSizeUnit = TypedValue.COMPLEX_UNIT_DIP;
    private float selectedTextSize = 16;

    private int normalColor = Color.DKGRAY;
    private int selectedColor = Color.BLACK;
    private int indicatorColor = Color.BLACK;
    private int indicatorHeight = 2;
    private int spacing = 0;

    public ColorTabLayout(Context context) {
        this(context, null);
    }

    public ColorTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        try {
            // Sets TabLayout's private minimum scrollable tab width to 0 by reflection, so
            // scrollable tabs can be as narrow as their text; if the field is missing or
            // inaccessible, the trace is printed and the default minimum stays.
            Field minWidth = TabLayout.class.getDeclaredField("mScrollableTabMinWidth");
            minWidth.setAccessible(true);
            minWidth.set(this, 0);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        setTabMode(MODE_SCROLLABLE);
        setTabGravity(GRAVITY_FILL);
        setSelectedTabIndicatorColor(indicatorColor);
        setSelectedTabIndicatorHeight(indicatorHeight);

        this.setOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {

                TextView view = (TextView) tab.getCustomView();
                float scale = selectedScale();
                // Grows the title from 1 to selectedScale around its centre. For example, a
                // selected size of 20px and a normal size of 16px give 1.25.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1, scale, 1, scale, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                //设置动画的持续时间
                scaleAnimation.setDuration(200);
                //设置动画结束之后的状态是否是动画的最终状态，true，表示是保持动画结束时的最终状态
                scaleAnimation.setFillAfter(true);
                view.startAnimation(scaleAnimation);
                pendingSelection = false;
            }

            @Override
            public void onTabUnselected(Tab tab) {
                TextView view = (TextView) tab.getCustomView();
                float scale = selectedScale();
                // Mirrors the selection animation, shrinking from selectedScale back to 1 so the
                // deselected title returns to normal size.
                ScaleAnimation scaleAnimation = new ScaleAnimation(scale, 1, scale, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                //设置动画的持续时间
                scaleAnimation.setDuration(200);
                //设置动画结束之后的状态是否是动画的最终状态，true，表示是保持动画结束时的最终状态
                scaleAnimation.setFillAfter(true);
                view.startAnimation(scaleAnimation);
            }

            @Override
            public void onTabReselected(Tab tab) {

            }
        });
    }

    public void setTitles(JSONArray object) {
        // Each title gets a new tab with a centred TextView custom view, styled before it is
        // added; tabs are appended after any existing ones.
        for (int i = 0; i < object.size(); i++) {
            Tab tb = this.newTab().setText(object.getString(i));
            TextView view = new TextView(getContext());
            view.setText(tb.getText());
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            tb.setCustomView(view);
            styleTab(tb);
            this.addTab(tb);
        }

        // Child 0 of the TabLayout is its tab strip; clearing each tab view's own padding leaves
        // horizontal spacing to the padding that styleTab sets.
        ViewGroup slidingTabStrip = (ViewGroup) this.getChildAt(0);

        for (int i = 0; i < slidingTabStrip.getChildCount(); i++) {
            View tabView = slidingTabStrip.getChildAt(i);
            tabView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * An out-of-range index makes getTabAt return null and keeps the current selection, but the
     * tabs are still restyled.
     */
    public void setIndex(int currentIndex) {
        Tab tab = this.getTabAt(currentIndex);
        if (tab != null) {
            tab.select();
        }
        refreshTabs();
    }

    public void setColor(int color) {
        normalColor = color;
        refreshTabs();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        refreshTabs();
    }

    public void setSelectedTextSize(float fontSize) {
        selectedTextSizeUnit = TypedValue.COMPLEX_UNIT_PX;
        selectedTextSize = fontSize;
        refreshTabs();
    }

    public void setTextSize(float fontSize) {
        textSizeUnit = TypedValue.COMPLEX_UNIT_PX;
        textSize = fontSize;
        refreshTabs();
    }

    /**
     * Negative values clamp to 0. The value is then halved, because it is applied on both sides of
     * each tab and of the strip; the int result truncates, so 7 becomes 3 per side.
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
        if (this.spacing < 0) {
            this.spacing = 0;
        }

        this.spacing /= 2f;
        refreshTabs();
    }

    /**
     * No refreshTabs here, since TabLayout draws the indicator itself.
     */
    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
        setSelectedTabIndicatorHeight(this.indicatorHeight);
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        setSelectedTabIndicatorColor(this.indicatorColor);
    }

    public void setMiddleMode(boolean isMiddleMode) {
    }

    /**
     * true selects MODE_FIXED, false MODE_SCROLLABLE.
     */
    public void setTabMode(boolean isFixedMode) {
        setTabMode(isFixedMode ? MODE_FIXED : MODE_SCROLLABLE);
    }

    private void refreshTabs() {
        for (int i = 0; i < this.getTabCount(); i++) {
            styleTab(this.getTabAt(i));
        }

        // Relative padding puts the spacing at the start and end edges, following layout
        // direction.
        View slidingTabStrip = this.getChildAt(0);
        ViewCompat.setPaddingRelative(slidingTabStrip, spacing, 0, spacing, 0);
    }


    private float selectedScale() {
        // Both sizes are converted to px with the display metrics before dividing; 16dp for both
        // gives 1.0, so no visible scaling.
        float selectedPx = TypedValue.applyDimension(selectedTextSizeUnit, selectedTextSize,
                getResources().getDisplayMetrics());
        float normalPx = TypedValue.applyDimension(textSizeUnit, textSize, getResources().getDisplayMetrics());
        return selectedPx / normalPx;
    }

    /**
     * Only the normal size is set as text size; the larger selected size appears only through the
     * scale animation's fillAfter.
     */
    private void styleTab(Tab tab) {
        TextView view = (TextView) tab.getCustomView();
        if (tab.isSelected()) {
            view.setTextColor(selectedColor);
        } else {
            view.setTextColor(normalColor);
        }
        view.setPadding(spacing, 0, spacing, 0);

        TextView mTextView = view;
        mTextView.setTextSize(textSizeUnit, textSize);
    }

    /**
     * Blends title colors between tab position and the next one while scrolling, with offset
     * running from 0 to 1; on the last tab it returns unchanged.
     */
    private void updateScrollColors(int position, float offset) {
        int position2 = position + 1;
        if (position2 >= getTabCount()) {
            return;
        }
        Tab tab1 = this.getTabAt(position);
        // A near-zero offset means the scroll is at rest on position, so tab1 gets its normal
        // style instead of a blend.
        if (offset <= 0.01) {
            styleTab(tab1);
            return;
        }
        TextView view = (TextView) tab1.getCustomView();
        // The blend weight is offset scaled to 0–255, so 0.5 gives 127; tab2 passes the colors in
        // reverse order, so the two tabs fade in opposite directions.
        view.setTextColor(ColorUtils.mixColor(selectedColor, normalColor, (int) (offset * 255)));

        Tab tab2 = this.getTabAt(position2);
        if (offset <= 0.01) {
            styleTab(tab2);
            return;
        }
        TextView view2 = (TextView) tab2.getCustomView();
        view2.setTextColor(ColorUtils.mixColor(normalColor, selectedColor, (int) (offset * 255)));
        // Moves the indicator to the fractional position; false leaves the selected-text state as
        // it is.
        this.setScrollPosition(position, offset, false);

    }

    @Override
    public WXGesture getGestureListener() {
        return gestureListener;
    }

    @Override
    public void registerGestureListener(@Nullable WXGesture wxGesture) {
        this.gestureListener = wxGesture;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // TabLayout handles the event first so tab clicks still work; the result reports consumed
        // if either TabLayout or the JS listener handled it.
        boolean hasConsumeEvent = super.onTouchEvent(ev);
        boolean hasNotifyToJS = false;

        if (gestureListener != null) {
            hasNotifyToJS = gestureListener.onTouch(this, ev);
        }

        return hasConsumeEvent | hasNotifyToJS;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
    }
}
