/*
 * Draws only the bottom fraction of an image, set by percent, as a rising fill. setPercent caps
 * the value at 1 and redraws. onDraw copies the bottom slice of the bitmap into a strip of the
 * same height at the bottom of the canvas. Example: a bitmap 100 pixels high with percent 0.3
 * copies source rows 70 to 100 into the canvas's last 30 pixels.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class MaskImageView extends AppCompatImageView {
	private float percent;

	public MaskImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MaskImageView(Context context) {
		this(context, null);
	}

	public MaskImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public float getPercent() {
		return percent;
	}

	public void setPercent(float percent) {
		this.percent = percent;
		if(this.percent > 1){
			this.percent = 1;
		}
		invalidate();
	}
	
	private Paint paint = new Paint();

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if(drawable != null){
			// The drawable must be a BitmapDrawable for this cast to work.
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			Rect rect = new Rect(0,bitmap.getHeight() - (int)(bitmap.getHeight() * percent), bitmap.getWidth(), bitmap.getHeight());
			Rect rect2 = new Rect(0,canvas.getHeight() - (int)(bitmap.getHeight() * percent),canvas.getWidth(), canvas.getHeight());
			paint.reset();
			canvas.drawBitmap(bitmap, rect, rect2, paint);
		}else{
			super.onDraw(canvas);
		}
	}
}
