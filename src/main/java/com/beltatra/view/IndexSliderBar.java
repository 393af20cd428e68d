/*
 * Draws a vertical strip of index labels centred in the view and turns the finger position into a
 * selected label. onDraw recomputes the cell height, strip height and top offset on every pass.
 * dispatchTouchEvent reuses those three fields to map a touch back to an entry, so touches are
 * measured against the geometry of the latest draw. A changed, in-range touch notifies the
 * listener, updates the optional hint TextView and redraws with that entry highlighted. Lifting or
 * cancelling clears the highlight and hides the hint.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.utils.DensityUtils;

public class IndexSliderBar extends View {

    /**
     * A-Z列表
     */
    public String[] indexes = {"A","B","C","D","E","F","#"};

    public String[] getIndexes()
    {
        return indexes;
    }

    /**
     * Redraws at once because the cell height and strip height depend on how many entries there
     * are.
     */
    public void setIndexes(String[] indexes)
    {
        this.indexes = indexes;
        invalidate();
    }

    public String[] captionIndexes = null;

    public String[] getCaptionIndexes()
    {
        return captionIndexes;
    }

    /**
     * No redraw is needed, because captions are only read when a touch moves to a different entry.
     */
    public void setCaptionIndexes(String[] indexes)
    {
        this.captionIndexes = indexes;
    }

    private int cellHeight; // 每一项的高度
    private int indexHeight; // 列表的高度
    private int topOffset;

    // 触摸事件
    private OnTouchingLetterChangedListener touchingLetterListener;

    // 当前被触摸的项目索引, -1 表示没有
    private int touchedIndex = -1;

    private Paint paint = new Paint();

    private TextView hintTextView; // 用来显示列表中被触摸了的项目

    public IndexSliderBar(Context context) {
        super(context);
    }

    public IndexSliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexSliderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The hint starts hidden and is shown only while a finger is on an entry; passing null throws
     * here, since setVisibility is called on it.
     */
    public void setTextView(TextView hintTextView) {
        this.hintTextView = hintTextView;
        this.hintTextView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Cells are 17dp high unless the strip would be taller than the view; then the view height
        // is split evenly. Example: 7 entries of 34px make 238px. In a 200px view cellHeight
        // becomes 200 / 7 = 28 and topOffset 0. In a 400px view the cells stay 34px and topOffset
        // is (400 - 238) / 2 = 81.
        cellHeight = DensityUtils.dpToPx(getContext(), 17.0F);
        indexHeight = cellHeight * indexes.length;
        if(indexHeight > getHeight())
        {
            indexHeight = getHeight();
            cellHeight = indexHeight / indexes.length;
        }
        topOffset = (getHeight() - indexHeight) / 2;

        int width = getWidth(); // 获取对应宽度
        for (int i = 0; i < indexes.length; i++) {
            // Paint settings are applied again for each entry, because paint.reset() at the end of
            // each pass clears the previous entry's highlight colour and fake bold.
            paint.setColor(getResources().getColor(R.color.list_section_text_color));
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);
            paint.setTextSize(DensityUtils.dpToPx(getContext(), 11.0F));

            // 选中的状态
            if (i == touchedIndex) {
                paint.setColor(Color.parseColor("#3399ff"));
                paint.setFakeBoldText(true);
            }
            // x坐标等于中间-字符串宽度的一半.
            float xPos = width / 2 - paint.measureText(indexes[i]) / 2;
            // The baseline sits at the bottom of the entry's cell, so entry i fills cell i counted
            // down from topOffset.
            float yPos = topOffset + cellHeight * i + cellHeight;

            canvas.drawText(indexes[i], xPos, yPos, paint);

            // 重置画笔
            paint.reset();
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // The touch position relative to the strip is scaled to an entry index. Example: topOffset
        // 81, indexHeight 238, 7 entries and y 200 give 119 / 238 * 7 = 3.5, truncated to 3, which
        // is entry "D". The cast truncates toward zero, so a point less than one cell above the
        // strip still maps to 0.
        final float y = event.getY() - topOffset;
        final int oldTouchedIndex = touchedIndex;
        final OnTouchingLetterChangedListener listener = touchingLetterListener;
        final int touchedIndex = (int) (y / indexHeight * indexes.length);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release or cancel clears the pressed tint and the selection, wherever the finger
                // is.
                setBackgroundColor(0);
                this.touchedIndex = -1;
                invalidate();
                if (hintTextView != null) {
                    hintTextView.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                setBackgroundColor(0x33333333);
                // Down and move events tint the background. The listener fires only when the index
                // changes and lies within indexes; out-of-range positions leave the previous
                // highlight in place.
                if (oldTouchedIndex != touchedIndex) {
                    if (touchedIndex >= 0 && touchedIndex < indexes.length) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(indexes[touchedIndex]);
                        }

                        if (hintTextView != null) {
                            // Captions replace labels in the hint only when both arrays have the
                            // same length, so each index maps one to one.
                            if(captionIndexes != null && captionIndexes.length == indexes.length)
                                hintTextView.setText(captionIndexes[touchedIndex]);
                            else
                                hintTextView.setText(indexes[touchedIndex]);
                            hintTextView.setVisibility(View.VISIBLE);
                        }

                        this.touchedIndex = touchedIndex;
                        invalidate();
                    }
                }
                break;
        }

        // Every event is consumed, so views underneath never receive touches on the strip.
        return true;
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.touchingLetterListener = onTouchingLetterChangedListener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

}
