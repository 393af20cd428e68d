package com.beltatra.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A small count or dot laid over an icon or row.
 */
public class BadgeView extends TextView {
    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * A pill-shaped background in the colour.
     */
    public void setBadgeBackgroundColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(getResources().getDisplayMetrics().density * 10);
        setBackgroundDrawable(background);
    }

    /**
     * The badge's horizontal and vertical margins in pixels.
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(horizontal, vertical, horizontal, vertical);
            setLayoutParams(params);
        }
    }
}
