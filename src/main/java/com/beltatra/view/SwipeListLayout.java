/*
 * Lets a list row slide left to reveal a hidden panel, driven by ViewDragHelper. The first child
 * is kept as frontView and the second as backView. backView is the one the user drags, and
 * frontView, laid out just right of it, follows by the same dx. On release the drag settles to
 * Open or Close, either animated through computeScroll or by a direct relayout, and a listener
 * hears each flip between the two states. Swiping is off unless enabled; while it is on, touch
 * handling and layout are taken over from RelativeLayout.
 */
package com.beltatra.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.beltatra.utils.DensityUtils;

/**
 * 可以左滑的列表项布局
 */
public class SwipeListLayout extends RelativeLayout {

    public static final String TAG = "SlipListLayout";
    //默认的状态为关闭
    private SwipeStatus status = SwipeStatus.Close;
    //是否动画控制
    private boolean smooth = true;
    private boolean swipeEnabled = false;
    private View backView;
    private View frontView;
    private int hiddenViewWidth;
    private int frontViewHeight;
    private int backViewWidth;
    private int backViewHeight;
    private SwipeStatusListener swipeStatusListener;

    public int getHiddenViewWidth() {
        return hiddenViewWidth;
    }

    public SwipeListLayout(Context context) {
        this(context, null, false);
    }

    public SwipeListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    /**
     * dragCallback is a field initializer, so it has already run when this body passes it to
     * ViewDragHelper.create. The two-argument constructor, used by XML inflation, leaves swiping
     * disabled.
     */
    public SwipeListLayout(Context context, AttributeSet attrs, boolean swipeEnabled) {
        super(context, attrs);
        this.swipeEnabled = swipeEnabled;
        dragHelper = ViewDragHelper.create(this, dragCallback);
    }

    private boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setEnableSwipe(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only backView can be grabbed; frontView moves solely through onViewPositionChanged.
            return child == backView;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Clamps backView's left edge to the range from minus hiddenViewWidth to 0, and treats
            // moves of less than 2dp as no move. With hiddenViewWidth 200 px, a requested left of
            // -250 becomes -200, and a rightward left of +30 becomes 0.
            if (child == backView) {
                if (left > 0) return 0;
                // 移动距离过小时不响应
                if (left > -DensityUtils.dpToPx(getContext(), 2.0F)) return 0;
                else return Math.max(left, -hiddenViewWidth);
            }
            return 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A nonzero range lets ViewDragHelper treat horizontal motion on backView as a drag.
            // The range stays 0 until onSizeChanged has measured frontView.
            return hiddenViewWidth;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // frontView shifts by the same dx, so it stays against backView's right edge and comes
            // in from the right as backView moves left.
            if (backView == changedView)
                frontView.offsetLeftAndRight(dx);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            if (releasedChild == backView) {
                // With no horizontal speed, the row opens only if dragged past half the hidden
                // width; any leftward fling opens it, and anything else closes it. With
                // hiddenViewWidth 200, a stop at left -120 opens, a stop at -80 closes, and a
                // rightward fling at -150 closes.
                if (xvel == 0 && Math.abs(backView.getLeft()) > hiddenViewWidth / 2.0f) {
                    open(smooth);
                } else if (xvel < 0) {
                    open(smooth);
                } else {
                    close(smooth);
                }
            }
        }
    };

    /**
     * status is assigned before open or close runs, so they record previousStatus equal to the
     * target and the listener is not called from this path. The views are still moved to match.
     */
    public void setStatus(SwipeStatus status, boolean smooth) {
        this.status = status;
        if (status == SwipeStatus.Open) {
            open(smooth);
        } else {
            close(smooth);
        }
    }

    public void setOnSwipeStatusListener(SwipeStatusListener swipeStatusListener) {
        this.swipeStatusListener = swipeStatusListener;
    }

    private ViewDragHelper dragHelper;

    /**
     * Holds the status from before the last open or close, so those methods can tell whether the
     * state actually flipped.
     */
    private SwipeStatus previousStatus = SwipeStatus.Close;

    /**
     * 关闭
     *
     * @param smooth 是否显示动画
     */
    private void close(boolean smooth) {
        previousStatus = status;
        status = SwipeStatus.Close;
        if (smooth) {
            // smoothSlideViewTo only starts the slide; when it reports more motion is needed, the
            // posted frame reaches computeScroll, which keeps stepping it. Without smooth,
            // layoutForStatus jumps straight to the end position.
            if (dragHelper.smoothSlideViewTo(backView, 0, 0)) {
                ViewCompat.postInvalidateOnAnimation(SwipeListLayout.this);
            }
        } else {
            layoutForStatus(status);
        }
        // The listener fires only on a real Open-to-Close change, so closing a row that is already
        // closed stays silent.
        if (swipeStatusListener != null && previousStatus == SwipeStatus.Open) {
            swipeStatusListener.onSwipeStatusChanged(status);
        }
    }

    private void layoutForStatus(SwipeStatus status) {
        // In the closed state, backView spans 0 to its measured width and frontView starts at
        // backViewWidth, just past backView's right edge. In the open state, both shift left by
        // hiddenViewWidth. With backViewWidth 1080 and hiddenViewWidth 200, frontView spans
        // 1080–1280 closed and 880–1080 open.
        if (status == SwipeStatus.Close) {
            frontView.layout(backViewWidth, 0, backViewWidth + hiddenViewWidth, backViewHeight);
            backView.layout(0, 0, backViewWidth, backViewHeight);
        } else {
            frontView.layout(backViewWidth - hiddenViewWidth, 0, backViewWidth, backViewHeight);
            backView.layout(-hiddenViewWidth, 0, backViewWidth - hiddenViewWidth, backViewHeight);
        }
    }

    /**
     * 打开
     *
     * @param smooth 是否显示动画
     */
    private void open(boolean smooth) {
        previousStatus = status;
        status = SwipeStatus.Open;
        if (smooth) {
            // This mirrors close: backView slides to minus hiddenViewWidth, and frontView follows
            // through onViewPositionChanged at each step.
            if (dragHelper.smoothSlideViewTo(backView, -hiddenViewWidth, 0)) {
                ViewCompat.postInvalidateOnAnimation(SwipeListLayout.this);
            }
        } else {
            layoutForStatus(status);
        }
        // Only a real Close-to-Open change reaches the listener.
        if (swipeStatusListener != null && previousStatus == SwipeStatus.Close) {
            swipeStatusListener.onSwipeStatusChanged(status);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling(true) advances the running slide one step, and posting another
        // invalidate keeps frames coming until it reports done.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(SwipeListLayout.this);
        }
    }

    /**
     * 设置是否使用动画
     */
    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // On cancel, the helper's drag state is reset so the gesture does not leave a view
        // half-captured.
        if (swipeEnabled && ev.getAction() == MotionEvent.ACTION_CANCEL) {
            dragHelper.cancel();
            return false;
        }
        return swipeEnabled && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            dragHelper.processTouchEvent(event);
            // Returning true while swiping is enabled claims the whole gesture, so the helper
            // keeps receiving the move and up events.
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order matters: the layout must list the frontView first and the backView second.
        frontView = getChildAt(0);
        backView = getChildAt(1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (backView == null) return;
        if (frontView == null) return;
        // onSizeChanged runs after measuring, so the measured sizes are available here.
        // hiddenViewWidth is frontView's width, which is how far backView may slide.
        backViewWidth = backView.getMeasuredWidth();
        backViewHeight = backView.getMeasuredHeight();
        hiddenViewWidth = frontView.getMeasuredWidth();
        frontViewHeight = frontView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When swiping is off or the children are missing, RelativeLayout's own rules place the
        // children instead.
        if (swipeEnabled && frontView != null && backView != null) {
            // Every layout pass places the views for the current status.
            layoutForStatus(status);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    public enum SwipeStatus {
        Open,
        Close
    }

    public interface SwipeStatusListener {
        void onSwipeStatusChanged(SwipeStatus status);

        void onSwipeStart();

        void onSwipeEnd();

    }
}
