/*
 * Draws a white band whose top edge is a small repeating wave, and scrolls the wave sideways once
 * the view is clicked. onSizeChanged creates the path and sets the wavelength and wave count, so
 * it must run before onDraw. Each wavelength is two quadratic segments, one dipping 2dp below
 * centerY and one rising 2dp above it. A click starts an endless linear animator that moves
 * phaseOffset from 0 to one wavelength, and attach and detach restart or cancel it.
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
import android.view.animation.LinearInterpolator;

import com.beltatra.utils.DensityUtils;

public class WaveBezierView extends View implements View.OnClickListener {
    private Paint paint;

    //一个波长像素点
    private int wavelength;
    //波浪数量
    private int waveCount;
    //偏移像素点 0-波长
    private int phaseOffset;
    //视图宽高
    private int viewWidth;
    private int viewHeight;
    //中心点Y
    private int centerY;

    private Path path;

    private ValueAnimator animator;

    public WaveBezierView(Context context) {
        this(context, null);
    }

    public WaveBezierView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveBezierView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(Color.WHITE);


        // Replaced by the 10dp value in onSizeChanged, so drawing uses 10dp.
        wavelength = DensityUtils.dpToPx(getContext(),20);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The path exists only after the first size pass.
        path = new Path();

        viewHeight = h;
        viewWidth = w;
        centerY = h / 2;
        wavelength = DensityUtils.dpToPx(getContext(), 10);

        // w / wavelength is integer division. For example, width 1080 and wavelength 30 give 36 +
        // 1.5 = 37.5, which rounds to 38 waves, enough to span the width plus the phase shift.
        waveCount = (int) Math.round(w / wavelength + 1.5);

        setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        // Starting one wavelength left of 0 keeps the left edge covered while phaseOffset moves
        // the wave right by up to one wavelength.
        path.moveTo(-wavelength , centerY);

        for (int i = 0; i < waveCount; i++) {
            // With wavelength 30, phase 0 and i 0, the control points land at -22 and -7 and the
            // segment ends at -15 and 0. The arithmetic is integer, and a larger y means lower on
            // screen.
            path.quadTo(-wavelength * 3/4 + i * wavelength + phaseOffset, centerY + DensityUtils.dpToPx(getContext(), 2),
                    -wavelength/2 + i * wavelength + phaseOffset, centerY);
            path.quadTo(-wavelength/4 + i * wavelength + phaseOffset, centerY - DensityUtils.dpToPx(getContext(), 2),
                    i * wavelength + phaseOffset, centerY);
        }

        // Closes the band down to the bottom corners so it fills below the wave.
        path.lineTo(viewWidth, viewHeight);
        path.lineTo(0,viewHeight);
        path.close();

        canvas.drawPath(path, paint);



    }

    @Override
    public void onClick(View v) {
        if (animator != null) {
            animator.cancel();
        }
        // The pattern repeats every wavelength, so shifting by exactly one wavelength and
        // repeating forever (-1) gives a seamless loop.
        animator = ValueAnimator.ofInt(0, wavelength);
        animator.setDuration(2000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(-1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseOffset = (int) animation.getAnimatedValue();

                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the animator, so reattaching resumes it if a click had created one.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
