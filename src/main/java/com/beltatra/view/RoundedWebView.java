/*
 * Draws web content with rounded corners by erasing, after normal drawing, every pixel outside a
 * rounded rectangle the size of the view. onSizeChanged stores the size and a 10 dp corner radius
 * that onDraw uses.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.beltatra.banbi.R;
import com.beltatra.utils.DensityUtils;

public class RoundedWebView extends ObservableWebView {
	private Context context;
	private Path clipPath = new Path();

	private int viewWidth;
	private int viewHeight;
	private int cornerRadius;

	public RoundedWebView(Context context) {
		super(context);
		this.context = context;
	}

	public RoundedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public RoundedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		viewWidth = w;
		viewHeight = h;

		cornerRadius = DensityUtils.dpToPx(context, 10.0F);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		clipPath.reset();
		// INVERSE_WINDING makes the path fill everything outside the rounded rectangle, which is
		// the four corner areas.
		clipPath.setFillType(Path.FillType.INVERSE_WINDING);
		// The rectangle is shifted by getScrollY because the canvas is in content coordinates, so
		// the rounded corners stay on the visible area while the page scrolls.
		clipPath.addRoundRect(new RectF(0, getScrollY(), viewWidth, getScrollY() + viewHeight), 
				cornerRadius, cornerRadius, Path.Direction.CW);
		canvas.drawPath(clipPath, this.createClearPaint());
	}

	private Paint createClearPaint() {
		Paint p = new Paint();
		p.setColor(getResources().getColor(R.color.black_transparent));
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		// CLEAR erases the covered pixels whatever the paint colour, leaving the corners
		// transparent.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		return p;
	}

}
