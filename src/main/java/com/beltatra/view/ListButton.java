/*
 * Button that replaces its default background with list_group_item_background on every constructor
 * path.
 */
package com.beltatra.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.beltatra.banbi.R;

public class ListButton extends AppCompatButton {

    public ListButton(Context context) {
        this(context, null);
    }

    public ListButton(Context context, AttributeSet attrs) {
        // Passing 0 as defStyle means no theme default style attribute is looked up.
        this(context, attrs, 0);
    }

    public ListButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setBackgroundResource(R.drawable.list_group_item_background);
    }

}
