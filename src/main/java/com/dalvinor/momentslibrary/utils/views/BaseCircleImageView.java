package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * The host's circle-clipping image view with what the moments avatars add: transformDisabled
 * turns the circle off for the default image, imageLoaded marks a loaded user image, and
 * createCircleBitmap clips a bitmap of the view's size for the default image cache.
 */
public class BaseCircleImageView extends com.beltatra.utils.views.BaseCircleImageView {
    public boolean transformDisabled = false;
    public boolean imageLoaded = false;

    public BaseCircleImageView(Context context) {
        super(context);
    }

    public BaseCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The bitmap stretched over the view's size and clipped to a circle, or to a rounded
     * rectangle when getRound() is positive; the fill colour shows where there is no bitmap.
     */
    protected Bitmap createCircleBitmap(Bitmap source) {
        int width = getViewWidth();
        int height = getViewHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getFillColor());
        Rect rect = new Rect(0, 0, width, height);
        if (getRound() > 0) {
            canvas.drawRoundRect(new RectF(rect), getRound(), getRound(), paint);
        } else {
            canvas.drawCircle(width / 2, height / 2, Math.min(width, height) / 2, paint);
        }
        if (source != null) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()), rect, paint);
        }
        return output;
    }
}
