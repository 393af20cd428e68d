/*
 * Draws a filled white shape whose top edge is a quadratic Bézier curve from the left middle to
 * the right middle, bending toward a control point at controlPointOffset times the view height.
 * The fill runs down past the bottom edge. onSizeChanged fixes the end points and the control X.
 * The offset is either set directly, clamped to 0..1, or animated with overshoot. Every draw
 * recomputes the curve's midpoint height and reports it to the listener.
 */
package com.beltatra.view.bezierView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public class ArcBezierView extends View {

    //最大控制点偏移量
    public static final float MAX_CONTROL_POINT_OFFSET = 1;

    /**
     * Fraction of the view height: 0 puts the control point at the top and 1 at the bottom.
     */
    private float controlPointOffset = 0;

    private float middleYPoint = 0;

    private ValueAnimator animator;

    private OnYPointChangeListener yPointChangeListener;

    public ArcBezierView(Context context) {
        this(context, null);
    }

    public ArcBezierView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcBezierView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);

        path = new Path();
    }

    /**
     * 获取控制点的偏移量,用于计算控制点的高度
     * @return Y点偏移量,MAX == 1,MIN == 0
     */
    public float getControlPointOffset() {
        return controlPointOffset;
    }

    /**
     * 设置控制点的便宜量,MAX == {@link #MAX_CONTROL_POINT_OFFSET}
     * @param controlPointOffset Y点偏移量
     */
    public void setControlPointOffset(final float controlPointOffset, boolean animation) {

        // An unchanged value skips both the redraw and the animation. The animated path does not
        // clamp, so the overshoot briefly carries the value past the target before it settles.
        if (this.controlPointOffset == controlPointOffset) {
            return;
        }

        if (!animation) {
            this.controlPointOffset = controlPointOffset;

            if (this.controlPointOffset < 0) {
                this.controlPointOffset = 0;
            }
            if (this.controlPointOffset > MAX_CONTROL_POINT_OFFSET) {
                this.controlPointOffset = MAX_CONTROL_POINT_OFFSET;
            }
            invalidate();
            return;
        }

        // Cancelling first means only one animator writes the field. The new one starts from the
        // current, possibly mid-animation, value.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        animator = ValueAnimator.ofFloat(this.controlPointOffset, controlPointOffset);
        animator.setDuration(350);
        animator.setInterpolator(new OvershootInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the interpolated offset, and onDraw turns it into controlY.
                ArcBezierView.this.controlPointOffset = (float) animation.getAnimatedValue();

                invalidate();
            }
        });
        animator.start();
    }

    public void setOnYPointChangeListener(OnYPointChangeListener pointChangeListener) {
        this.yPointChangeListener = pointChangeListener;
    }

    public float getMiddleYPoint() {
        return middleYPoint;
    }

    private Path path;
    private Paint paint;
    //起始点(x == 0,y == 半屏)
    private float startX;
    private float startY;
    //结束点(x = 屏幕宽， y = 半屏)
    private float endX;
    private float endY;
    //控制点(x==屏幕宽/2,y == controlPointOffset * 屏幕高)
    private float controlX;
    private float controlY;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        startX = 0;
        // Integer division, so an odd height such as 301 gives 150.
        startY = h / 2;

        endX = w;
        endY = h / 2;

        controlX = w / 2;
    }

    /**
     * Same midpoint computation as onDraw, but it uses a height supplied by the caller.
     */
    private void computeMiddleYPoint(int height) {
        controlY = controlPointOffset * height;
        middleYPoint = (float) (Math.pow((1 - 0.5) , 2) * startY + 2 * 0.5F * (1 - 0.5F) * controlY + Math.pow(0.5, 2) * endY);
        if (yPointChangeListener != null) {
            yPointChangeListener.onMiddleYChanged(middleYPoint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        //根据控制点高度,计算中点的高度
        controlY = controlPointOffset * canvas.getHeight();
        // Quadratic Bézier at t = 0.5, which is 0.25·startY + 0.5·controlY + 0.25·endY. For
        // example, height 400 and offset 1 give 50 + 200 + 50 = 300.
        middleYPoint = (float) (Math.pow((1 - 0.5) , 2) * startY + 2 * 0.5F * (1 - 0.5F) * controlY + Math.pow(0.5, 2) * endY);
        if (yPointChangeListener != null) {
            // Called on every frame, including each animation step.
            yPointChangeListener.onMiddleYChanged(middleYPoint);
        }

        path.reset();
        path.moveTo(startX, startY);
        path.quadTo(controlX, controlY, endX, endY);
        // The shape closes one pixel below the bottom so the fill covers the last row.
        path.lineTo(canvas.getWidth(), canvas.getHeight() + 1);
        path.lineTo(0,canvas.getHeight() + 1);
        path.close();

        canvas.drawPath(path, paint);
    }

    public interface OnYPointChangeListener{
        void onMiddleYChanged(float y);
    }
}
