/*
 * Lets a TextView fire ClickableSpans on touch while reporting touches that miss a link as not
 * consumed, so the view's other handlers still get them. A down or up event is mapped to a
 * character offset. A link at that offset consumes the event, is clicked on up, and marks a
 * GestureTextView as clickBlocked. Move events are ignored.
 */
package com.dalvinor.jinweexlib.componentView;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class LinkTouchMovementMethod extends LinkMovementMethod {
    static LinkTouchMovementMethod instance;

    public static LinkTouchMovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkTouchMovementMethod();
        }
        return instance;
    }

    @Override
    public final boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();
        // Moves return false without calling super, so this method does no scrolling or link
        // tracking on a move.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch from view coordinates to text-layout coordinates by removing
            // padding and adding scroll; a touch at x=50 with 10 px total left padding and scrollX
            // 20 maps to layout x=60.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                // Down only claims the event so the following up also reaches this method; the
                // click fires on up.
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                }
                if (widget instanceof GestureTextView) {
                    ((GestureTextView) widget).clickBlocked = true;
                }
                return true;
            } else {
                // With no link under the touch, super still gets the event, but false tells the
                // view it was not consumed.
                super.onTouchEvent(widget, buffer, event);
                return false;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
