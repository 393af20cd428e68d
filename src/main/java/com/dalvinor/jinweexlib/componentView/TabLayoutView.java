/*
 * Configures a TabStripView as the native view of a Weex tab bar and forwards touches to a Weex
 * gesture listener. The setters store values and push them to the strip. The selected and normal
 * text colours are combined into a ColorStateList, and the spacing is halved before it is passed
 * to setTabPadding. The constructor starts the strip with setTabMode(false), middle padding, and a
 * black indicator of height 2.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSONArray;

import org.apache.weex.ui.view.gesture.WXGesture;
import org.apache.weex.ui.view.gesture.WXGestureObservable;

public class TabLayoutView extends TabStripView implements WXGestureObservable {
    private boolean middleMode = true;
    private int textSizeMode = 1;
    private float textSize = 16;
    private int selectedTextSizeMode = 1;
    private float selectedTextSize = 16;
    private int textColor = 0xFF444444;
    private int selectedColor = 0xFF000000;
    private int indicatorColor = 0xFF000000;
    private int indicatorHeight = 2;
    private int spacing = 0;
    private JSONArray titles;
    private WXGesture gestureListener;

    public TabLayoutView(Context context) {
        this(context, null);
    }

    public TabLayoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTabMode(false);

        setPaddingMiddle(middleMode);
        setIndicatorColor(indicatorColor);
        setIndicatorHeight(indicatorHeight);
    }

    /**
     * ColorStateList uses the first entry whose states match, so selected tabs get selectedColor
     * and the empty state set catches every other state with textColor; reversing the order would
     * give every tab textColor.
     */
    private void updateTextColors() {
        int[] colors = new int[] {selectedColor, textColor};
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected, android.R.attr.state_selected },
                new int[] { }
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        super.setTextColor(colorStateList);
    }

    @Override
    public WXGesture getGestureListener() {
        return gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The strip's own touch handling runs before the gesture listener, and either one
        // consuming the event makes the result true.
        boolean superResult = super.onTouchEvent(motionEvent);
        if(gestureListener != null){
            superResult |= gestureListener.onTouch(this, motionEvent);
        }
        return superResult;
    }

    @Override
    public void registerGestureListener(WXGesture wxGesture) {
        this.gestureListener = wxGesture;
    }

    public void setColor(int color) {
        textColor = color;
        updateTextColors();
    }

    /**
     * selectTab and then updateTabs, both from TabStripView, are called in that order so the tabs
     * are updated after the new index is set.
     */
    public void setIndex(int index) {
        selectTab(index);
        updateTabs();
    }

    public void setMiddleMode(boolean paddingMiddle) {
        setPaddingMiddle(paddingMiddle);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        updateTextColors();
    }

    @Override
    public void setSelectedTextSize(int textSize) {
        // Marks the selected size as set explicitly and hands it to TabStripView; the float round
        // trip leaves whole numbers unchanged.
        selectedTextSizeMode = 0;
        selectedTextSize = textSize;
        super.setSelectedTextSize((int)selectedTextSize);
    }

    /**
     * Negative spacing counts as 0, and the rest is halved with truncation before going to
     * setTabPadding: 10 gives 5, 7 gives 3, and -4 gives 0.
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
        if (this.spacing < 0) this.spacing = 0;
        this.spacing = (int)(this.spacing / 2.f);
        super.setTabPadding(this.spacing);
    }

    @Override
    public void setTabMode(boolean tabMode) {
        super.setTabMode(tabMode);
    }

    @Override
    public void setTextSize(int textSize) {
        // Like the selected size, this is stored as a float and passed back to the strip as an
        // int.
        textSizeMode = 0;
        this.textSize = textSize;
        super.setTextSize((int)this.textSize);
    }

    @Override
    public void setTitles(JSONArray titles) {
        this.titles = titles;
        super.setTitles(titles);
    }
}
