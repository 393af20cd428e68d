package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dalvinor.momentslibrary.R;

/**
 * The "+" cell after the images of a moment being written; its button opens the image choices.
 */
public class AddImageView extends FrameLayout {
    private final ImageButton button;

    public AddImageView(Context context) {
        super(context);
        int size = getResources().getDimensionPixelOffset(R.dimen.attachment_add_size);
        button = new ImageButton(context);
        button.setImageResource(android.R.drawable.ic_input_add);
        button.setBackgroundResource(R.color.colorClickableBackgroundPressed);
        addView(button, new LayoutParams(size, size));
    }

    public ImageButton getButton() {
        return button;
    }
}
