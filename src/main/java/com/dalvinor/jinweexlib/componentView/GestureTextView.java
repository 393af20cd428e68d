/*
 * A TextView that can also pass its touch events to a Weex gesture listener set through
 * WXGestureObservable. onTouchEvent sends each non-move event first to normal TextView handling
 * and then to the listener. performClick checks the clickBlocked flag before it clicks.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.apache.weex.ui.view.gesture.WXGesture;
import org.apache.weex.ui.view.gesture.WXGestureObservable;

public class GestureTextView extends android.support.v7.widget.AppCompatTextView implements WXGestureObservable {

    private WXGesture wxGesture;
    boolean interactive = true;
    boolean clickBlocked;
    public GestureTextView(Context context) {
        this(context, null);
    }

    public GestureTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean hasFocusable() {
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Move events return here before either the TextView or the gesture listener sees them, so
        // neither can react to dragging over this view.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        clickBlocked = false;
        boolean result = super.onTouchEvent(event);
        if (wxGesture != null) {
            // The event counts as consumed if either the TextView or the gesture listener handled
            // it.
            result |= wxGesture.onTouch(this, event);
        }
        return result;
    }
    @Override
    public boolean performClick() {
        // While clickBlocked is set, a click is reported as handled without calling the superclass
        // click handling.
        if (clickBlocked) {
            return true;
        }

        return super.performClick();
    }


    public WXGesture getGestureListener() {
        return wxGesture;
    }

    public void registerGestureListener(WXGesture wxGesture) {
        this.wxGesture = wxGesture;
    }

}
