package com.dalvinor.momentslibrary.utils.views;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method for texts holding ActionCellView spans: a touch down on a span presses it and
 * tells its selectListener, lifting the finger on the same span clicks it, moving off or cancelling
 * releases it. Touches elsewhere go to LinkMovementMethod.
 */
public final class TouchableMovementMethod extends LinkMovementMethod {
    private static TouchableMovementMethod instance;
    private ActionCellView pressedSpan;

    public static TouchableMovementMethod getInstance() {
        if (instance == null) {
            instance = new TouchableMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            pressedSpan = spanAt(widget, buffer, event);
            if (pressedSpan != null) {
                pressedSpan.setPressed(true);
                if (pressedSpan.selectListener != null) {
                    pressedSpan.selectListener.onSpanSelect();
                }
                Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
                widget.invalidate();
                return true;
            }
        } else if (pressedSpan != null) {
            ActionCellView span = spanAt(widget, buffer, event);
            if (action == MotionEvent.ACTION_MOVE && span == pressedSpan) {
                return true;
            }
            ActionCellView released = pressedSpan;
            released.setPressed(false);
            pressedSpan = null;
            Selection.removeSelection(buffer);
            widget.invalidate();
            if (action == MotionEvent.ACTION_UP && span == released) {
                released.onClick(widget);
            }
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private static ActionCellView spanAt(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        // A touch right of the line's end is not on the last span of the line.
        if (x > layout.getLineRight(line)) {
            return null;
        }
        ActionCellView[] spans = buffer.getSpans(off, off, ActionCellView.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
