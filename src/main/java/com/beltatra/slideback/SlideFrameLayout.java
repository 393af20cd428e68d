/*
 * Lets the user close a page by dragging it rightwards from the left edge. A ViewDragHelper
 * captures the topmost child other than previousContentView only when an edge drag starts, keeps
 * it between 0 and the layout width, and on release settles it fully out or back. computeScroll
 * drives that settling and reports its end, and touches reach the helper only while slideEnabled
 * is true.
 */
package com.beltatra.slideback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a page that the user drags right from the left edge to close it. Behind the page,
 * previousContentView draws the previous activity's content; a shadow runs along the page's left
 * edge. The listener hears the slide fraction (0 closed .. 1 fully out) and the release.
 */
public class SlideFrameLayout extends FrameLayout {
    public interface SlideListener {
        /** fraction of the width the page has moved, 0 to 1 */
        void onSlide(float fraction);

        /** true when the finger lifts and the page settles, false once it has come to rest */
        void onSlideReleased(boolean settling);
    }

    /** Draws the view in content (the previous activity's content) as its own picture. */
    public static final class PreviousContentView extends View {
        public View content;

        PreviousContentView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (content != null) {
                content.draw(canvas);
            }
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        /** Fills the layout. */
        public LayoutParams(byte unused) {
            super(MATCH_PARENT, MATCH_PARENT);
        }
    }

    /** A release beyond this fraction closes the page. */
    private static final float CLOSE_FRACTION = 0.4f;

    /**
     * When false, both touch methods fall back to FrameLayout's handling and the drag helper sees
     * no events, so no slide can start.
     */
    public boolean slideEnabled = true;
    public SlideListener slideListener;
    public PreviousContentView previousContentView;

    private final ViewDragHelper dragHelper;
    private Drawable shadow;
    /**
     * The child captured by the last edge drag; it stays null until the first drag, so no shadow
     * is drawn before one.
     */
    private View page;
    /**
     * Set on release and cleared by computeScroll once settling ends, so onSlideReleased(false) is
     * sent once per release.
     */
    private boolean settling;

    public SlideFrameLayout(Context context) {
        super(context);
        previousContentView = new PreviousContentView(context);
        // Added first, so it sits at index 0 beneath any page added later.
        addView(previousContentView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        // Only a drag from the left edge can capture a child, since tryCaptureView refuses every
        // direct touch.
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setShadowResource(int resId) {
        shadow = getResources().getDrawable(resId);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slideEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!slideEnabled) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here, so the helper sees the moves
        // and the lift.
        return true;
    }

    @Override
    public void computeScroll() {
        // True while the settle animation still moves the page; each frame asks for the next one
        // until it stops.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (settling) {
            settling = false;
            if (slideListener != null) {
                slideListener.onSlideReleased(false);
            }
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // Drawn only after the page has moved right, in a strip of the drawable's intrinsic width
        // ending at the page's left edge: left 300 with width 20 gives bounds 280 to 300.
        if (child == page && shadow != null && child.getLeft() > 0) {
            shadow.setBounds(child.getLeft() - shadow.getIntrinsicWidth(), child.getTop(), child.getLeft(), child.getBottom());
            shadow.draw(canvas);
        }
        return result;
    }

    private final class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            // Walks from the last child down, so the topmost view that is not previousContentView
            // becomes the page; with no such child nothing is captured.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (child != previousContentView) {
                    page = child;
                    dragHelper.captureChildView(child, pointerId);
                    return;
                }
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // The page cannot move left of its resting place or beyond fully out.
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            invalidate();
            if (slideListener != null && getWidth() > 0) {
                // With width 1000 and left 250 the listener gets 0.25; the width check avoids
                // dividing by zero before layout.
                slideListener.onSlide(left / (float) getWidth());
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Only the position counts, not the velocity: with width 1000, left 401 settles out at
            // 1000 and left 400 returns to 0.
            boolean close = releasedChild.getLeft() > getWidth() * CLOSE_FRACTION;
            dragHelper.settleCapturedViewAt(close ? getWidth() : 0, 0);
            settling = true;
            // The invalidate leads to computeScroll, which keeps the settle animation running.
            invalidate();
            if (slideListener != null) {
                slideListener.onSlideReleased(true);
            }
        }
    }
}
