/*
 * Draws its image stretched into the padded content area, swapping in a tinted copy when tinting
 * is on and falling back to plain ImageView drawing otherwise. The tinted copy is cached in bitmap
 * and rebuilt lazily by onDraw after setImageResource or a colour change clears it; the navigator
 * classes also null that field directly before loading a new bitmap.
 */
package com.dalvinor.jinweexlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.dalvinor.momentslibrary.utils.BitmapUtil;

public class ColorImageView extends AppCompatImageView {

    private Paint paint = new Paint();
    private boolean tinEnabled = false;
    private int tinColor = 0;
    /**
     * Tinted copy of the current drawable, built on the first tinted draw and reused until
     * something sets it to null.
     */
    Bitmap bitmap;

    @Override
    protected void onDraw (Canvas canvas) {
        try {
            Drawable drawable = getDrawable ();
            if (drawable != null) {
                if (tinEnabled) {
                    if (bitmap == null) {
                        // A drawable other than a BitmapDrawable throws here and the outer catch
                        // swallows it, so that frame draws nothing.
                        Bitmap sourceBitmap = ((BitmapDrawable) drawable).getBitmap ();
                        if (tinEnabled) {
                            bitmap = applyTint (sourceBitmap);
                        } else {
                            bitmap = sourceBitmap;
                        }
                    }
                    // Source is the whole bitmap and the target is the view minus padding, so the
                    // image is stretched without keeping its aspect ratio: a 48x48 bitmap in a
                    // 100x60 view with 10px padding on every side fills (10,10)-(90,50), which is
                    // 80x40.
                    Rect rect1 = new Rect (0, 0, bitmap.getWidth (), bitmap.getHeight ());
                    Rect rect2 = new Rect ();
                    rect2.left = getPaddingLeft ();
                    rect2.top = getPaddingTop ();
                    rect2.right = getWidth () - getPaddingRight ();
                    rect2.bottom = getHeight () - getPaddingBottom ();
                    // Reset on every draw so no settings carry over from an earlier frame.
                    paint.reset ();
                    paint.setAntiAlias (true);
                    if (bitmap != null && !bitmap.isRecycled ()) {
                        try {
                            canvas.drawBitmap (bitmap, rect1, rect2, paint);
                        } catch (Exception e) {
                            super.onDraw (canvas);
                        }
                    }
                } else {
                    super.onDraw (canvas);
                }
            } else {
                super.onDraw (canvas);
            }
        } catch (Exception e) {
        }
    }

    public ColorImageView (Context context) {
        super (context);
    }

    public ColorImageView (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public ColorImageView (Context context, AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
    }

    private Bitmap applyTint (Bitmap sourceBitmap) {
        return BitmapUtil.tintBitmap (sourceBitmap, tinColor);
    }

    private boolean isTinEnabled () {
        return tinEnabled;
    }

    private void clearBitmap () {
        bitmap = null;
    }

    private PaintFlagsDrawFilter drawFilter;
    @Override
    protected void dispatchDraw (Canvas canvas) {
        if (drawFilter == null) {
            drawFilter = new PaintFlagsDrawFilter (0, Paint.FILTER_BITMAP_FLAG);
        }
        canvas.setDrawFilter (drawFilter);
        super.dispatchDraw (canvas);
    }

    public int getTinColor () {
        return tinColor;
    }

    /**
     * Only a change redraws; the cache is kept, so switching tint off and on again reuses the
     * earlier tinted copy.
     */
    public void setEnableTinColor (boolean tinEnabled) {
        if (this.tinEnabled != tinEnabled) {
            this.tinEnabled = tinEnabled;
            invalidate ();
        }
    }

    @Override
    public void setImageResource (int resId) {
        // Clears the cache first so the next tinted draw tints the new resource instead of the old
        // image.
        clearBitmap ();
        super.setImageResource (resId);
    }

    public void setTinColor (int tinColor) {
        // The same colour keeps the cache and skips the redraw; a new colour drops it so onDraw
        // re-tints with that colour.
        if (this.tinColor == tinColor) {
            return;
        }
        this.tinColor = tinColor;
        clearBitmap ();
        invalidate ();
    }
}
