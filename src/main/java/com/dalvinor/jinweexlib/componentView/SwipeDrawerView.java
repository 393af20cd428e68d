/*
 * Slides an item view right with translationX to uncover the view beneath it.
 * onInterceptTouchEvent watches a gesture and takes it once it turns horizontal. onTouchEvent then
 * follows the finger within 0..hiddenViewWidth and, on release, passes the outcome to
 * setSwipeState. setSwipeState animates to 0 or the full width and reports the state when the
 * animation ends; Swiping, or a missing item view, is reported at once.
 */
package com.dalvinor.jinweexlib.componentView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A drawer on the left: the hidden view lies under the item view, and swiping the item view to
 * the right by up to hiddenViewWidth uncovers it. A release past half the width opens the drawer,
 * otherwise it closes.
 */
public class SwipeDrawerView extends FrameLayout {

    public enum SwipeState {
        Open,
        Close,
        Swiping
    }

    public interface SwipeStatusListener {
        void onStatusChanged(SwipeState swipeState);

        void onStartCloseAnimation();

        void onStartOpenAnimation();
    }

    private static final int ANIMATION_DURATION = 200;

    private View itemView;
    private View hiddenView;
    private int hiddenViewWidth;
    private SwipeState swipeState = SwipeState.Close;
    private SwipeStatusListener listener;
    /**
     * The platform's distance in px, scaled for this screen, that a finger must travel before a
     * move counts as a drag.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Translation at touch-down, so a drag that starts on an open drawer continues from the open
     * position.
     */
    private float startTranslation;
    private boolean dragging;

    public SwipeDrawerView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getHiddenViewWidth() {
        return hiddenViewWidth;
    }

    public void setHiddenViewWidth(int hiddenViewWidth) {
        this.hiddenViewWidth = hiddenViewWidth;
        // An open drawer snaps to the new width without animation.
        if (swipeState == SwipeState.Open && itemView != null) {
            itemView.setTranslationX(hiddenViewWidth);
        }
    }

    public void setOnSwipeStatusListener(SwipeStatusListener listener) {
        this.listener = listener;
    }

    public void setItemView(View itemView) {
        this.itemView = itemView;
        if (itemView != null) {
            // Brought to the front so it is drawn above the hidden view and gets touches before
            // it.
            itemView.bringToFront();
        }
    }

    public void setHiddenView(View hiddenView) {
        this.hiddenView = hiddenView;
        if (itemView != null) {
            itemView.bringToFront();
        }
    }

    public SwipeState getSwipeState() {
        return swipeState;
    }

    /** Moves the item view to the open or closed place, animated, and reports the new state. */
    public void setSwipeState(final SwipeState state) {
        if (itemView == null || state == SwipeState.Swiping) {
            changeState(state);
            return;
        }
        if (listener != null) {
            if (state == SwipeState.Open) {
                listener.onStartOpenAnimation();
            } else {
                listener.onStartCloseAnimation();
            }
        }
        // The old listener is removed before cancelling, so the cancelled animation cannot report
        // its state after the new one starts; animate() returns the same animator each time, so
        // the listener would otherwise carry over.
        itemView.animate().setListener(null).cancel();
        itemView.animate()
                .translationX(state == SwipeState.Open ? hiddenViewWidth : 0)
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        changeState(state);
                    }
                });
    }

    private void changeState(SwipeState state) {
        swipeState = state;
        if (listener != null) {
            listener.onStatusChanged(state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without both views and a positive width the view never intercepts, so children get every
        // touch.
        if (itemView == null || hiddenView == null || hiddenViewWidth <= 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = itemView.getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Either direction counts once it passes the slop and is more horizontal than
                // vertical: with a slop of 16, dx 20 and dy 5 starts a drag, but dx 20 and dy 30
                // does not.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    changeState(SwipeState.Swiping);
                }
                break;
        }
        // Returning true takes the rest of the gesture away from the child that had it.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            // a touch no child took: watch it for the start of a swipe
            onInterceptTouchEvent(event);
            // Claiming the down event keeps later moves coming here when no child took the touch.
            return itemView != null && hiddenView != null && hiddenViewWidth > 0;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float translation = startTranslation + event.getX() - downX;
                // Clamped to the drawer: with width 200, starting closed, a 250 px move gives 200
                // and a −30 px move gives 0.
                itemView.setTranslationX(Math.max(0, Math.min(hiddenViewWidth, translation)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Release is decided by half the width: at width 200, a translation of 120 opens
                // and exactly 100 closes.
                setSwipeState(itemView.getTranslationX() > hiddenViewWidth / 2f ? SwipeState.Open : SwipeState.Close);
                return true;
        }
        return true;
    }
}
