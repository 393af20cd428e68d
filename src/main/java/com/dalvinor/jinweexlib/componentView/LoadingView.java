/*
 * Draws a loading spinner as a 320-degree arc and spins it with a view animation. onDraw fits the
 * arc into the largest square at the view's top-left, inset by half the stroke width. setAnimate
 * starts or stops a repeating 600 ms rotation about the view centre. When startAlpha is below 1,
 * the rotation is paired with a 1000 ms fade-in to full opacity that begins after startOffset ms.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class LoadingView extends View {

    private final Paint paint;
    private final Context context;
    private final RectF arcBounds;
    private RotateAnimation rotateAnimation;
    /**
     * Stroke width in pixels; the arc bounds are inset by half of it so the stroke stays inside
     * the view.
     */
    private int lineWidth = 6;
    private int color = Color.LTGRAY;
    public float startAlpha = 1f;
    public int startOffset = 0;
    private boolean animate;

    public LoadingView(Context context) {
        super(context);
        this.context = context;
        arcBounds = new RectF();
        paint = new Paint();
    }

    private void setStartAlpha(float alpha) {
        startAlpha = alpha;
        startOffset = 2000;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Uses the shorter side so the arc stays circular; a 100x60 view gets a 60x60 square, and
        // with the default width 6 the bounds run from 3 to 57.
        if (width != height) {
            width = Math.min(width, height);
            height = width;
        }

        paint.setAntiAlias(true);
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.STROKE);
        // Integer division, so an odd width such as 5 gives an inset of 2.
        arcBounds.left = lineWidth / 2;
        arcBounds.top = lineWidth / 2;
        arcBounds.right = width - lineWidth / 2;
        arcBounds.bottom = height - lineWidth / 2;
        paint.setColor(color);
        // Sweeps 320 degrees clockwise from the 3 o'clock position, leaving a 40-degree gap so the
        // rotation can be seen.
        canvas.drawArc(arcBounds, 0, 320, false, paint);
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
        // Any running animation is cleared first, so false stops the spinner and true restarts it
        // from the beginning.
        clearAnimation();
        if (animate) {
            // The rotation is built once and reused; RELATIVE_TO_SELF 0.5 on both axes pivots it
            // on the view centre.
            if (rotateAnimation == null) {
                rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setFillAfter(false);
                // Integer.MAX_VALUE repeats of 600 ms keep it spinning for as long as the view is
                // in use.
                rotateAnimation.setRepeatCount(Integer.MAX_VALUE);
                rotateAnimation.setDuration(600);
                rotateAnimation.setInterpolator(new LinearInterpolator());
            }
            if (startAlpha >= 1) {
                setAnimation(rotateAnimation);
                rotateAnimation.start();
            } else {
                // Passing false keeps each child's own interpolator. The rotation starts at once,
                // while the fade waits startOffset ms.
                AnimationSet animationSet = new AnimationSet(false);
                AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, 1);
                alphaAnimation.setInterpolator(new LinearInterpolator());
                alphaAnimation.setDuration(1000);
                alphaAnimation.setStartOffset(startOffset);
                animationSet.addAnimation(rotateAnimation);
                animationSet.addAnimation(alphaAnimation);
                setAnimation(animationSet);
                animationSet.start();
            }
        }
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }
}
