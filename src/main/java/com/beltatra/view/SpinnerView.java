/*
 * Shows the collapsed face of a spinner by inflating a layout with a label and a drop-down arrow
 * image into itself, and exposes only a setter for the label text. Both shorter constructors
 * delegate to the three-argument one, where inflation and the view lookups happen.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;

public class SpinnerView extends RelativeLayout {
    private TextView nameText;
    private ImageView dropImage;

    public SpinnerView(Context context) {
        this(context, null);
    }

    public SpinnerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.spinner_view, this, true);
        nameText = (TextView) findViewById(R.id.text_name);
        dropImage = (ImageView) findViewById(R.id.image_drop);
    }

    public void setText(String text) {
        nameText.setText(text);
    }
}
