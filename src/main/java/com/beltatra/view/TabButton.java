/*
 * Draws a tab whose selected look fades in over its unselected look. It inflates two stacked text
 * views and two image views, one pair per state, plus a badge. nearSelectedPercent drives the
 * crossfade through updateAlpha, which gives the selected pair that fraction of full alpha and the
 * unselected pair the rest. Before Jelly Bean it instead shows one pair outright, according to the
 * selected flag. Each color and image setter writes to one pair only.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;

public class TabButton extends LinearLayout {
    private float nearSelectedPercent;
    private TextView textSelectedView;
    private TextView textUnselectedView;
    private ImageView imageSelectedView;
    private ImageView imageUnselectedView;
    private BadgeView badgeView;
    private String badge;
    private int textColor;
    private int textColorSelected;
    private String text;
    private boolean selected;

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // The flag decides which pair is shown only before Jelly Bean; from Jelly Bean on,
        // updateAlpha reads nearSelectedPercent alone.
        this.selected = selected;
        updateAlpha();
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
        // There are three cases. "." or a single space shows a bare small dot with 1dp blank text
        // and no padding. Any other non-empty text is shown at 11dp with side padding taken from a
        // dimension resource. An empty string hides the badge. A null badge throws
        // NullPointerException at the first equals.
        if (badge.equals(".") || badge.equals(" ")) {
            badgeView.setBackgroundResource(R.drawable.badge_tab_very_small);
            badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1f);
            badgeView.setText(" ");
            badgeView.setPadding(0,0,0,0);
            badgeView.setVisibility(View.VISIBLE);
        } else if (badge.length() > 0) {
            badgeView.setBackgroundResource(R.drawable.badge_tab_small);
            badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
            badgeView.setBadgeMargin(0, 0);
            badgeView.setText(badge);
            int padding = getResources().getDimensionPixelSize(R.dimen.small_badge_padding);
            badgeView.setPadding(padding, 0, padding, 0);
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    private void updateAlpha() {
        // Alpha is the selected fraction of 255, truncated. The mask keeps each color's RGB and
        // caps its alpha byte. With nearSelectedPercent 0.5 and textColorSelected 0xFFFF0000,
        // alpha is 127 and the selected text becomes 0x7FFF0000, while the unselected side gets
        // 128.
        int alpha = (int) (255 * nearSelectedPercent);
        // setImageAlpha exists only from API 16, so older systems fall back to toggling
        // visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textSelectedView.setTextColor(textColorSelected & ((alpha << 24) | 0x00ffffff));
            imageSelectedView.setImageAlpha(alpha);
            textUnselectedView.setTextColor(textColor & (((255 - alpha) << 24) | 0x00ffffff));
            imageUnselectedView.setImageAlpha(255 - alpha);
        } else {
            textSelectedView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            imageSelectedView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            textUnselectedView.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
            imageUnselectedView.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public float getNearSelectedPercent() {
        return nearSelectedPercent;
    }

    public void setNearSelectedPercent(float nearSelectedPercent) {
        // An equal value returns early and skips a redundant recolor of all four views.
        if (this.nearSelectedPercent == nearSelectedPercent) return;
        this.nearSelectedPercent = nearSelectedPercent;
        updateAlpha();
    }

    public String getText() {
        return text;

    }

    public void setText(String text) {
        this.text = text;
        textSelectedView.setText(text);
        textUnselectedView.setText(text);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // The unselected image gets the same color through a color filter. The crossfade alpha
        // reaches this text color only when updateAlpha next runs.
        textUnselectedView.setTextColor(textColor);
        imageUnselectedView.setColorFilter(textColor);
    }

    public int getTextColorSelected() {
        return textColorSelected;
    }

    public void setTextColorSelected(int textColorSelected) {
        this.textColorSelected = textColorSelected;
        // As with the unselected pair, the selected image is tinted through a color filter, and
        // alpha is applied to the text only on the next updateAlpha.
        textSelectedView.setTextColor(textColorSelected);
        imageSelectedView.setColorFilter(textColorSelected);
    }

    public void setBitmap(Bitmap bitmap) {
        imageUnselectedView.setImageBitmap(bitmap);
    }

    public void setBitmapSelected(Bitmap bitmap) {
        imageSelectedView.setImageBitmap(bitmap);
    }

    public void setImageResource(int id) {
        imageUnselectedView.setImageResource(id);
    }

    public void setImageResourceSelected(int id) {
        imageSelectedView.setImageResource(id);
    }

    public TabButton(Context context) {
        this(context, null);
    }

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.tab_button, this, true);
        textSelectedView = (TextView) findViewById(R.id.textViewSelected);
        textUnselectedView = (TextView) findViewById(R.id.textViewUnSelected);
        imageSelectedView = (ImageView) findViewById(R.id.imageViewSelected);
        imageUnselectedView = (ImageView) findViewById(R.id.imageViewUnSelected);
        badgeView = (BadgeView) findViewById(R.id.tab_button_badge);
        // The badge starts hidden until setBadge is given a non-empty value.
        badgeView.setVisibility(View.GONE);
        // nearSelectedPercent starts at 0, so the first pass shows the unselected pair fully and
        // the selected pair not at all.
        updateAlpha();
    }
}
