/*
 * A section header row: it inflates list_section_view into this frame and exposes setTitle to
 * change the text of its single TextView.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;

public class ListSectionView  extends FrameLayout {

    private TextView titleView;
    public ListSectionView (Context context) {
        this(context, null);
    }

    public ListSectionView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSectionView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_section_view, this, true);
        // Looked up once after inflation, so setTitle works at any time after construction.
        titleView = (TextView) findViewById(R.id.text_section_name);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
