/*
 * Section header that inflates list_app_section_view and shows either the section name or, when
 * there is no name, a separate blank text view in its place.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;

public class ListAppSectionView extends FrameLayout {

    private TextView blankText;
    private TextView sectionNameText;

    public ListAppSectionView(Context context) {
        this(context, null);
    }

    public ListAppSectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListAppSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_app_section_view, this, true);

        blankText = (TextView)findViewById(R.id.text_blank);
        sectionNameText = (TextView)findViewById(R.id.text_section_name);
    }

    public void setTitle(String title)
    {
        sectionNameText.setText(title);
        // A null or empty title shows the blank view and a real title shows the name. GONE removes
        // the unused view from layout, so the two never both take space. Example: "" shows the
        // blank view, "A" shows the name.
        if(title == null || title.length() == 0) {
            sectionNameText.setVisibility(View.GONE);
            blankText.setVisibility(View.VISIBLE);
        }
        else {
            sectionNameText.setVisibility(View.VISIBLE);
            blankText.setVisibility(View.GONE);
        }
    }

}
