/*
 * A ListView that reports each over-scroll position to an optional listener. onOverScrolled passes
 * the vertical scroll offset to the listener after the framework has handled it, and overScrollBy
 * only delegates to ListView.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class OverScrolledEventListView extends ListView {
	private OverScrollListener listener;

	public OverScrollListener getOnOverScrolledListener() {
		return listener;
	}

	public void setOnOverScrolledListener(OverScrollListener onOverScrolledListener) {
		this.listener = onOverScrolledListener;
	}

	public OverScrolledEventListView(Context context) {
		super(context);
	}

	public interface OverScrollListener {
		void onScrolled(int scrollY);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// The listener gets scrollY after super runs, and calls are skipped while no listener is
		// set.
		if(listener != null) listener.onScrolled(scrollY);
	}

	public OverScrolledEventListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverScrolledEventListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
