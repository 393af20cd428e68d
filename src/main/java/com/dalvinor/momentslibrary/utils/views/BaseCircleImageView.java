package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The host's circle-clipping image view with the two flags the moments avatars keep:
 * transformDisabled turns the circle off for the default image, imageLoaded marks a loaded user
 * image.
 */
public class BaseCircleImageView extends com.beltatra.utils.views.BaseCircleImageView {
    public boolean transformDisabled = false;
    public boolean imageLoaded = false;

    public BaseCircleImageView(Context context) {
        super(context);
    }

    public BaseCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
