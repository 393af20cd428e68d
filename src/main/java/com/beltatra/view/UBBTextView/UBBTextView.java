package com.beltatra.view.UBBTextView;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Text of a system message (UBB markup turned into HTML). With ClickableSpanMovement it consumes
 * only the touches that land on a link, so other touches reach the message behind it.
 */
public class UBBTextView extends TextView {
    /** Set by ClickableSpanMovement when a touch hits a link span. */
    public boolean spanTouched;

    public UBBTextView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        spanTouched = false;
        super.onTouchEvent(event);
        return spanTouched;
    }
}
