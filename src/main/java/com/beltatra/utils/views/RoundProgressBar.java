/*
 * Draws a ring with a progress arc and, in stroke style, a centred percentage label. Colours,
 * sizes, max, label visibility and style come from styled attributes read once in the constructor.
 * onDraw then paints the background ring, the label and the arc in that order with one shared
 * Paint. setProgress clamps to max and calls postInvalidate, and the progress and max accessors
 * are synchronized so progress may be updated from another thread.
 */
package com.beltatra.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.beltatra.activity.R;

public class RoundProgressBar extends View
{

    /**
     * 画笔对象
     */
    private Paint paint;

    /**
     * 圆环的颜色
     */
    private int circleColor;

    /**
     * 圆环进度的颜色
     */
    private int circleProgressColor;

    /**
     * 中间文字的颜色
     */
    private int textColor;

    /**
     * 中间文字的大小
     */
    private float textSize;

    /**
     * 圆环的宽度
     */
    private float roundWidth;

    /**
     * 最大进度
     */
    private int max;

    /**
     * 当前进度
     */
    private int progress;

    /**
     * 是否显示中间的进度
     */
    private boolean textIsDisplayable;

    private boolean isTextIsDisplayable() {
        return textIsDisplayable;
    }

    public void setTextIsDisplayable(boolean textIsDisplayable) {
        this.textIsDisplayable = textIsDisplayable;
    }



    /**
     * 圆环的形状
     */
    private int style;

    public static final int STROKE = 0;
    public static final int FILL = 1;

    public RoundProgressBar(Context context)
    {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        paint = new Paint();

        // Attributes are read by position in the RoundProgressBar styleable array, and defaults
        // apply when one is absent: red ring, green progress and text, text size 15, ring width 5,
        // max 100, label shown, stroke style.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

        //获取自定义属性和默认值
        circleColor = mTypedArray.getColor(0, Color.RED);
        circleProgressColor = mTypedArray.getColor(1, Color.GREEN);
        textColor = mTypedArray.getColor(3, Color.GREEN);
        textSize = mTypedArray.getDimension(4, 15);
        roundWidth = mTypedArray.getDimension(2, 5);
        max = mTypedArray.getInteger(5, 100);
        textIsDisplayable = mTypedArray.getBoolean(6, true);
        // Style is 0 (STROKE) or 1 (FILL); any other value draws no arc.
        style = mTypedArray.getInt(7, 0);

        mTypedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        /**
         * 画最外层的大圆环
         */
        int centre = getWidth() / 2; // 获取圆心的x坐标
        // The same centre serves for x and y, so the ring fits the square of side getWidth() at
        // the top-left. Taking off half the ring width keeps the stroke inside: width 100 and
        // roundWidth 10 give centre 50 and radius 45, so the stroke spans 40 to 50 from the
        // centre.
        int radius = (int) (centre - roundWidth / 2); // 圆环的半径
        paint.setColor(circleColor); // 设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); // 设置空心
        paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        paint.setAntiAlias(true); // 消除锯齿
        canvas.drawCircle(centre, centre, radius, paint); // 画出圆环

        /**
         * 画进度百分比
         */
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
        // Example: progress 30 with max 200 gives 0.15, so the label reads 15%. With max 0,
        // setProgress has clamped progress to 0, 0f/0f is NaN and the cast yields 0, so no label
        // is drawn.
        int percent = (int) (((float) progress / (float) max) * 100);  // 中间的进度百分比，先转换成float在进行除法运算，不然都为0
        float textWidth = paint.measureText(percent + "%");   // 测量字体宽度，我们需要根据字体的宽度设置在圆环中间

        //如果没有需要显示文本的 则不显示中间的文本
        if (this.isTextIsDisplayable() && (percent != 0) && (style == STROKE))
        {
            // The baseline is set half the text size below the centre to roughly centre the glyphs
            // vertically.
            canvas.drawText(percent + "%", centre - textWidth / 2, centre + textSize / 2, paint); // 画出进度百分比
        }
        /**
         * 画圆弧 ，画圆环的进度
         */

        // 设置进度是实心还是空心
        paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        paint.setColor(circleProgressColor);  // 设置进度的颜色
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);  // 用于定义的圆弧的形状和大小的界限

        // Checked before the integer division below, which would throw on a zero max.
        if (0 == max) {
            return;
        }
        switch (style)
        {
            case STROKE:{
                paint.setStyle(Paint.Style.STROKE);
                // The sweep uses integer arithmetic and starts at angle 0 (three o'clock):
                // progress 30 of 200 gives 10800 / 200 = 54 degrees.
                canvas.drawArc(oval, 0, 360 * progress / max, false, paint);  //根据进度画圆弧
                break;
            }
            case FILL:{
                // FILL draws a pie slice joined to the centre, and nothing at zero progress.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                if (progress != 0)
                    canvas.drawArc(oval, 0, 360 * progress / max, true, paint);  //根据进度画圆弧
                break;
            }
        }

    }

    public synchronized int getMax()
    {
        return max;
    }

    /**
     * 设置进度的最大值
     */
    public synchronized void setMax(int max)
    {
        // Zero is allowed, and onDraw then draws no arc. A new max neither re-clamps the stored
        // progress nor triggers a redraw.
        if (max < 0)
        {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    /**
     * 获取进度.需要同步
     */
    public synchronized int getProgress()
    {
        return progress;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
     * 刷新界面调用postInvalidate()能在非UI线程刷新
     */
    public synchronized void setProgress(int progress)
    {
        // Negative values throw; values above max are clamped, e.g. 150 with max 100 stores 100.
        if (progress < 0)
        {
            throw new IllegalArgumentException("progress not less than 0");
        }

        if (progress > max)
        {
            progress = max;
        }

        if (progress <= max)
        {
            this.progress = progress;
            // postInvalidate schedules the redraw on the UI thread, so this setter works from any
            // thread.
            postInvalidate();
        }

    }


    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getCircleProgressColor() {
        return circleProgressColor;
    }

    public void setCircleProgressColor(int circleProgressColor) {
        this.circleProgressColor = circleProgressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

}
