/*
 * Builds the footer row in code rather than from a layout: a horizontal, centred line holding a
 * small spinner followed by a grey text with a left margin. The list that owns it switches the
 * spinner on or off and sets the text to match its loading state. All sizes are given in dp and
 * turned into pixels for the screen's density.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvinor.momentslibrary.utils.DisplayUtils;
import com.dalvinor.momentslibrary.R;

/**
 * The last row of a moments or comments list: a small spinner and a line of text ("loading",
 * "no more").
 */
public class FooterView extends LinearLayout {
    private final ProgressBar progressBar;
    private final TextView titleView;

    public FooterView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The same 12dp of padding is applied to all four sides.
        int padding = DisplayUtils.dpToPx(context, 12);
        setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context);
        // A fixed 20dp square keeps the spinner at text height rather than the ProgressBar's
        // default size.
        int size = DisplayUtils.dpToPx(context, 20);
        addView(progressBar, new LayoutParams(size, size));
        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.colorGrayText));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = DisplayUtils.dpToPx(context, 8);
        addView(titleView, params);
    }

    public void setProgressBarVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden spinner takes no space and the centred line
        // holds only the text.
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
