/*
 * Draws a horizontally scrolling row of single-line text tabs with a coloured bar under the
 * selected one. setTitles builds the TextViews, and their clicks go to selectTab. selectTab sets
 * currentPosition, restyles through updateTabs, centres the tab with scrollToTab and calls the
 * listener. Every style setter re-runs updateTabs, and dispatchDraw places the bar from the public
 * fields currentPosition and currentOffset.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

/**
 * A row of text tabs with an indicator line under the current one. In tab mode the tabs keep
 * their own widths and the row scrolls; otherwise they share the width equally. Sizes are in px.
 */
public class TabStripView extends HorizontalScrollView {

    public interface TabSelectListener {
        void onTabSelected(int index);

        void onTabUnselected(int index);

        void onTabReselected(int index);
    }

    /** Tab under the indicator, and how far (0..1) the indicator has moved on to the next one. */
    public int currentPosition = 0;
    public float currentOffset = 0;
    public int tabCount = 0;
    /**
     * The same LinearLayout as tabRow, open to other classes.
     */
    public ViewGroup tabContainer;

    private final LinearLayout tabRow;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TabSelectListener tabSelectListener;
    private boolean tabMode = false;
    private boolean paddingMiddle = true;
    private int indicatorHeight;
    private int tabPadding;
    private int textSize;
    private int selectedTextSize;
    private ColorStateList textColor;

    public TabStripView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport stretches the row to at least the strip's width, which the
        // equal-weight tabs and the centring gravity need.
        setFillViewport(true);
        tabRow = new LinearLayout(context);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer = tabRow;
        addView(tabRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 16 sp and 2 dp are converted to px and cut down to whole pixels; at a density of 2 and
        // normal font scale that gives 32 px text and a 4 px bar.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        selectedTextSize = textSize;
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        updateGravity();
    }

    public void setOnTabSelectedListener(TabSelectListener listener) {
        this.tabSelectListener = listener;
    }

    public void setTabMode(boolean tabMode) {
        this.tabMode = tabMode;
        updateGravity();
        updateTabs();
    }

    /** In tab mode, centres the tabs when they are narrower than the strip. */
    public void setPaddingMiddle(boolean paddingMiddle) {
        this.paddingMiddle = paddingMiddle;
        updateGravity();
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    public void setTextColor(ColorStateList colors) {
        textColor = colors;
        updateTabs();
    }

    public void setTextSize(int size) {
        textSize = size;
        updateTabs();
    }

    public void setSelectedTextSize(int size) {
        selectedTextSize = size;
        updateTabs();
    }

    public void setTabPadding(int padding) {
        tabPadding = padding;
        updateTabs();
    }

    public void setTitles(JSONArray titles) {
        tabRow.removeAllViews();
        tabCount = titles != null ? titles.size() : 0;
        for (int i = 0; i < tabCount; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles.getString(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            tabRow.addView(tab);
        }
        // A position past the new tab count falls back to the first tab: position 4 with three
        // titles becomes 0.
        if (currentPosition >= tabCount) {
            currentPosition = 0;
            currentOffset = 0;
        }
        updateTabs();
    }

    /** Makes index the current tab and tells the listener. */
    public void selectTab(int index) {
        if (index < 0 || index >= tabCount) {
            return;
        }
        int previous = currentPosition;
        currentPosition = index;
        currentOffset = 0;
        updateTabs();
        scrollToTab(index, 0, true);
        if (tabSelectListener != null) {
            // Clicking the current tab only reports a reselect; otherwise the old tab is reported
            // unselected before the new one is reported selected.
            if (previous == index) {
                tabSelectListener.onTabReselected(index);
            } else {
                tabSelectListener.onTabUnselected(previous);
                tabSelectListener.onTabSelected(index);
            }
        }
    }

    /** Applies widths, padding, sizes, colours and the selection to every tab. */
    public void updateTabs() {
        for (int i = 0; i < tabRow.getChildCount(); i++) {
            TextView tab = (TextView) tabRow.getChildAt(i);
            boolean selected = i == currentPosition;
            // Width 0 with weight 1 shares the row equally, so 900 px over three tabs gives 300
            // each; in tab mode each tab wraps its text and the row may scroll.
            tab.setLayoutParams(tabMode
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            // Sizes are px values, so the selected tab can use a different size from the rest.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected ? selectedTextSize : textSize);
            if (textColor != null) {
                tab.setTextColor(textColor);
            }
            // The selected state picks the selected colour of a ColorStateList that defines one.
            tab.setSelected(selected);
        }
        invalidate();
    }

    /** Scrolls so that the tab at position, moved on by offset px, sits in the middle. */
    public void scrollToTab(int position, int offset, boolean settled) {
        if (position < 0 || position >= tabCount) {
            return;
        }
        View tab = tabRow.getChildAt(position);
        // With the tab's left at 600, its width 200, the strip 720 wide and no offset, this
        // scrolls to 600 − 260 = 340; HorizontalScrollView clamps values past either end.
        scrollTo(tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2, 0);
        // Tabs are restyled only when settled, so calls made in the middle of a move redraw just
        // the bar.
        if (settled) {
            updateTabs();
        }
        invalidate();
    }

    private void updateGravity() {
        tabRow.setGravity(tabMode && paddingMiddle ? Gravity.CENTER_HORIZONTAL : Gravity.START);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Nothing is drawn with no tabs, a position past the end or a bar height of 0 or less.
        if (tabCount == 0 || currentPosition >= tabCount || indicatorHeight <= 0) {
            return;
        }
        View tab = tabRow.getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // With an offset, the bar's edges move towards the next tab's edges: going from left 0,
        // right 200 to left 200, right 500, an offset of 0.5 gives left 100 and right 350.
        if (currentOffset > 0 && currentPosition + 1 < tabCount) {
            View next = tabRow.getChildAt(currentPosition + 1);
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        // Tab edges are relative to the row, so the row's left is added; the bar fills the bottom
        // indicatorHeight px of the strip.
        canvas.drawRect(tabRow.getLeft() + left, getHeight() - indicatorHeight, tabRow.getLeft() + right, getHeight(), indicatorPaint);
    }
}
