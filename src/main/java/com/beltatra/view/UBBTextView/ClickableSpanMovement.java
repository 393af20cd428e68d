/*
 * Routes touches on a TextView so that a press or release over a clickable span is consumed. A
 * release over a span also fires that span's onClick, and a UBBTextView is flagged through
 * spanTouched. Touches elsewhere still reach LinkMovementMethod, but presses and releases there
 * are reported as unhandled, and moves are rejected outright. One shared instance is created on
 * the first getInstance call.
 */
package com.beltatra.view.UBBTextView;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class ClickableSpanMovement extends LinkMovementMethod {
	/**
	 * Shared object handed out by getInstance; it stays null until the first call.
	 */
	static ClickableSpanMovement instance;

	@Override
	public final boolean onTouchEvent(TextView textView,
			Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (event.getAction() == MotionEvent.ACTION_MOVE)
			return false;

		if ((action == MotionEvent.ACTION_UP)
				|| (action == MotionEvent.ACTION_DOWN)) {

			int touchX = (int) event.getX();
			int touchY = (int) event.getY();

			// Converts view coordinates to layout coordinates by removing padding and adding
			// scroll, e.g. touch x 100, left padding 16, scrollX 0 gives x 84.
			int innerX = touchX - textView.getTotalPaddingLeft();
			int innerY = touchY - textView.getTotalPaddingTop();
			int x = innerX + textView.getScrollX();
			int y = innerY + textView.getScrollY();

			Layout layout = textView.getLayout();
			int line = layout.getLineForVertical(y);
			int offset = layout.getOffsetForHorizontal(line, x);

			// An empty range at offset returns the spans that cover that character position.
			ClickableSpan[] spans = buffer
					.getSpans(offset, offset, ClickableSpan.class);

			if (spans.length != 0) {
				// Only the release triggers the click, while the press is still consumed so the
				// gesture stays with this method.
				if (action == MotionEvent.ACTION_UP) {
					spans[0].onClick(textView);
				}
				if (textView instanceof UBBTextView) {
					((UBBTextView) textView).spanTouched = true;
				}
				return true;
			}
			// LinkMovementMethod still sees the event, but its result is dropped and false is
			// returned, so a press or release off a span counts as unhandled.
			super.onTouchEvent(textView, buffer, event);

			return false;
		}
		return super.onTouchEvent(textView, buffer, event);
	}

	public static ClickableSpanMovement getInstance() {
		if (instance == null) {
			instance = new ClickableSpanMovement();
		}
		return instance;
	}
}
