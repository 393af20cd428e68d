/*
 * TextView whose link handling decides touch consumption and adds tap gestures.
 * ClickLinkMovementMethod tracks each touch on the view's fields. The first down arms a delayed
 * long-press check, a second down within 500 ms fires the double-click listener, and a link's
 * ClickableSpan is clicked only after a short delay if no second tap arrives. A touch that hits a
 * span sets touchConsumed, and while consumeTouch is true onTouchEvent reports that flag instead
 * of the TextView's own result, so touches outside links are not reported as consumed.
 */
package com.beltatra.utils.views;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.DensityUtils;

/**
 * TextViewFixTouchConsume replace textview
 */
public class TextViewFixTouchConsume extends android.support.v7.widget.AppCompatTextView {
    boolean touchConsumed;
    /**
     * When true, onTouchEvent returns touchConsumed; when false, the default TextView result.
     */
    boolean consumeTouch = true;
    //for long click
    int clickCount = 0;
    /**
     * Times of the first and second down, as int-cast milliseconds, compared against the 500 ms
     * double-tap window.
     */
    int firstClickTime = 0;
    int secondClickTime = 0;
    /**
     * Armed on the first down and cleared by a second down, an up, a move beyond 10dp or a touch
     * off a link; the delayed check fires the long click only while it is still set.
     */
    boolean longPressPending = false;
    /**
     * Set once the long click has run, so the following up does not also click a link.
     */
    boolean longPressFired = false;
    int downX,downY;

    private OnDoubleClickListener onDoubleClickListener;
    private OnLongClickListener onCustomLongClickListener;

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reset before super so the movement method, called inside super.onTouchEvent, can set it
        // for this event only.
        touchConsumed = false;
        boolean superConsumed = super.onTouchEvent(event);
        return consumeTouch ? touchConsumed : superConsumed;
    }

    public OnDoubleClickListener getOnDoubleClickListener() {
        return onDoubleClickListener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener onDoubleClickListener) {
        this.onDoubleClickListener = onDoubleClickListener;
    }

    public OnLongClickListener getOnCustomLongClickListener() {
        return onCustomLongClickListener;
    }

    public void setOnCustomLongClickListener(OnLongClickListener onCustomLongClickListener) {
        this.onCustomLongClickListener = onCustomLongClickListener;
    }

    /**
     * The parsed HTML is wrapped in a SpannableStringBuilder so its link spans sit in a Spannable
     * the movement method can query.
     */
    public void setTextViewHTML(String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        setText(strBuilder);
    }

    /**
     * custom auto Consume TouchEvent
     */
    public static final class ClickLinkMovementMethod extends LinkMovementMethod {
        static ClickLinkMovementMethod instance;

        /**
         * Lazily creates one instance shared by every view that uses it.
         */
        public static ClickLinkMovementMethod getInstance() {
            if (instance == null) {
                instance = new ClickLinkMovementMethod();
            }
            return instance;
        }

        @Override
        public final boolean onTouchEvent(final TextView textView, final Spannable spannable, MotionEvent event) {
            final TextViewFixTouchConsume view = (TextViewFixTouchConsume)textView;
            boolean mustConsume = textView instanceof TextViewFixTouchConsume;
            // Counts downs: the first starts a sequence, and the second decides between a double
            // tap and a fresh first tap.
            if (mustConsume && event.getAction() == MotionEvent.ACTION_DOWN) {
                view.clickCount++;
                getClass().getName();
                new StringBuilder("touch count = ").append(view.clickCount);
                DebugLog.d();
                if (view.clickCount == 1) {
                    view.firstClickTime = (int) System.currentTimeMillis();
                    view.longPressPending = true;
                    view.longPressFired = false;
                    view.downX = (int) event.getX();
                    view.downY = (int) event.getY();
                    // Fires the custom long click if the finger has not lifted, moved far or
                    // tapped again by the time the task triggers, then always ends the sequence by
                    // zeroing clickCount.
                    new DebounceTask() {
                        @Override
                        protected final void onTriggered() {
                            if (view.longPressPending && view.clickCount <= 1) {
                                getClass().getName();
                                DebugLog.d();
                                view.longPressFired = true;
                                if (view.getOnCustomLongClickListener() != null) {
                                    view.getOnCustomLongClickListener().onLongClick(view);
                                }
                            }
                            view.clickCount = 0;
                        }
                    }.schedule(500);
                } else if (view.clickCount == 2) {
                    view.longPressPending = false;
                    view.secondClickTime = (int) System.currentTimeMillis();
                    // Example: downs at 1000 and 1300 ms differ by 300, so this is a double click
                    // and all counters reset; 700 ms apart instead restarts the sequence with this
                    // down as the first tap, without arming a new long press.
                    if (view.secondClickTime - view.firstClickTime < 500) {
                        if (view.getOnDoubleClickListener() != null) {
                            view.getOnDoubleClickListener().onDoubleClick();
                        }
                        view.clickCount = 0;
                        view.firstClickTime = 0;
                        view.secondClickTime = 0;
                    } else {
                        view.clickCount = 1;
                        view.firstClickTime = (int) System.currentTimeMillis();
                    }
                }
            }

            // Action 2 is ACTION_MOVE: moving more than 10dp from the down point on either axis
            // cancels the pending long press.
            if (2 == event.getAction()) {
                if (Math.abs(view.downX - (int) event.getX()) > DensityUtils.dpToPx(textView.getContext(),10.0F) ||
                        Math.abs(view.downY - (int) event.getY()) > DensityUtils.dpToPx(textView.getContext(),10.0F)) {
                    view.longPressPending = false;
                }
            }
            // Action 3 is ACTION_CANCEL, and action 1 below is ACTION_UP; both end any double-tap
            // pairing in progress.
            if (3 == event.getAction()) {
                view.clickCount = 0;
            }
            if (1 == event.getAction()) {
                view.longPressPending = false;
                if (view.clickCount >= 2) {
                    view.clickCount = 0;
                }
            }

            int action = event.getAction();
            // Only downs and ups are tested against links; every other event goes to Touch for
            // scrolling.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
                return Touch.onTouchEvent(textView, spannable, event);
            } else {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Maps the touch into layout coordinates by removing padding and adding scroll,
                // then finds the line and character offset under it.
                x -= textView.getTotalPaddingLeft();
                y -= textView.getTotalPaddingTop();
                x += textView.getScrollX();
                y += textView.getScrollY();
                Layout layout = textView.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, (float) x);

                // Spans covering that single offset; only the first one is used.
                final ClickableSpan[] spans = spannable.getSpans(off, off, ClickableSpan.class);
                if (spans.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        if (!view.longPressFired) {
                            // Delays the link click by 200 and runs it only if clickCount is still
                            // 1, so a second down arriving within the delay, which moves the count
                            // off 1, suppresses it.
                            new DebounceTask() {
                                @Override
                                protected final void onTriggered() {
                                    if (view.clickCount == 1) {
                                        spans[0].onClick(textView);
                                        view.clickCount = 0;//click action done, reset clickCount
                                        view.longPressPending = false;
                                    }
                                }
                            }.schedule(200);
                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // Highlights the span's text while it is pressed.
                        Selection.setSelection(spannable, spannable.getSpanStart(spans[0]), spannable.getSpanEnd(spans[0]));
                    }
                    if (mustConsume) {
                        view.touchConsumed = true;
                    }
                    return true;
                } else {
                    // Off a link the selection is cleared, the long press cancelled and false
                    // returned, so touchConsumed stays false.
                    Selection.removeSelection(spannable);
                    Touch.onTouchEvent(textView, spannable, event);
                    view.longPressPending = false;
                    return false;
                }
            }
        }
    }

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }

}
