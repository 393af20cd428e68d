/*
 * Shows one tab per page of a ViewPager in a horizontally scrolling strip and keeps the tab
 * highlight in step with the pager. setPager must come first: it installs the inner relay as the
 * pager's listener and builds the tabs through populateTabs. The relay turns scroll events into a
 * pixel scroll target through updateScrollTarget. Each change of that target, or of the selected
 * page, re-runs updateTabStates, which fades the highlight between the selected tab and a
 * neighbour. The relay then forwards every event to the listener set with setOnPageChangeListener.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;

import java.util.Locale;

public class PageSlideTab extends HorizontalScrollView {
	
	/**
	 * Implemented by the pager's adapter to get icon tabs; populateTabs checks the adapter with
	 * instanceof and otherwise builds plain text tabs.
	 */
	public interface TabIconProvider {
		Bitmap getIcon(int position);
		Bitmap getSelectedIcon(int position);
	}

	/**
	 * Updates the strip's shared position, offset and selection fields from each pager event, and
	 * only then passes the event on to userPageListener.
	 */
	private class PageChangeRelay implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			PageSlideTab.this.positionOffset = positionOffset;

			// Converts the fractional offset into pixels using the current tab's measured width,
			// e.g. a 200 px tab at offset 0.25 gives 50.
			int newScrollX = (int) (tabContainer.getChildAt(position).getWidth() * positionOffset);
			updateScrollTarget(position, newScrollX);

			invalidate();

			if (userPageListener != null) {
				userPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

			// When scrolling stops, the target snaps to the current item's left edge; that makes
			// the selected tab's distance zero, which lets updateTabStates clear pendingClick.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				updateScrollTarget(pager.getCurrentItem(), 0);
			}

			if (userPageListener != null) {
				userPageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectedPosition = position;
			updateTabStates();

			if (userPageListener != null) {
				userPageListener.onPageSelected(position);
			}
		}

	}

	private final PageChangeRelay pageListener = new PageChangeRelay();

	private ViewPager pager;
	private ViewPager.OnPageChangeListener userPageListener;


	/**
	 * Width in px given to every tab; updateTabStates computes tab left edges from it
	 * arithmetically instead of measuring them.
	 */
	private int tabWidth;
	private int tabCount;


	private LinearLayout.LayoutParams tabLayoutParams;

	private int currentPosition = 0;
	private int selectedPosition = 0;
	private float positionOffset = 0;

	/**
	 * Left edge in px that the highlight tracks; it is only stored and read by updateTabStates,
	 * not applied as a scroll position here.
	 */
	private int scrollTarget = 0;

	private Paint dividerPaint;
	private int edgeOffset = 0;

    private DisplayMetrics displayMetrics;

	private LinearLayout tabContainer;

	
	public PageSlideTab(Context context) {
		this(context, null);
	}

	public PageSlideTab(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PageSlideTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		displayMetrics = getResources().getDisplayMetrics();
        
        dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(getResources().getDimension(R.dimen.tab_split_height));
		dividerPaint.setColor(getResources().getColor(R.color.tab_split_color));
		
		setFillViewport(true);
		// Makes onDraw run for this container so the top divider line is drawn.
		setWillNotDraw(false);

		tabContainer = new LinearLayout(context);
		tabContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(tabContainer);

		displayMetrics = getResources().getDisplayMetrics();
		edgeOffset  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, edgeOffset, displayMetrics);

		if (locale == null) {
			locale = getResources().getConfiguration().locale;
		}
	}

	public ViewPager.OnPageChangeListener getOnPageChangeListener() {
		return userPageListener;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.userPageListener = listener;
	}

	public ViewPager getPager() {
		return pager;
	}

	public void setPager(ViewPager pager) {
		this.pager = pager;
		// populateTabs reads the page count and titles from the adapter, so a pager without one is
		// rejected with IllegalStateException.
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		// Replaces any listener the pager had; callers who want page events register with
		// setOnPageChangeListener, and the relay forwards to it.
		pager.setOnPageChangeListener(pageListener);

		populateTabs();
	}

	private Locale locale;

	/**
	 * Indexes outside the current tabs are ignored; the cast to TabButton means the index must
	 * refer to a tab built for a TabIconProvider adapter.
	 */
	public void setBadgeValue(int tabIndex, String value) {
		if (tabIndex >= 0 && tabIndex < tabContainer.getChildCount()) {
			TabButton tabButton = (TabButton)tabContainer.getChildAt(tabIndex);
			tabButton.setBadge(value);
		}
	}
	
	public final void populateTabs() {
		// Clearing first means a repeated call rebuilds the tabs instead of appending duplicates.
		tabContainer.removeAllViews();

		tabCount = pager.getAdapter().getCount();

		// Example: a 1080 px wide screen with 4 pages gives 270 px tabs; integer division drops
		// any remainder.
		tabWidth = displayMetrics.widthPixels / tabCount;		
		tabLayoutParams = new LinearLayout.LayoutParams(tabWidth, LayoutParams.MATCH_PARENT);
		
		String title = null;
		Bitmap bitmap1 = null;
		Bitmap bitmap2 = null;
		
		for (int i = 0; i < tabCount; i++) {
			if (pager.getAdapter() instanceof TabIconProvider) {
				title = pager.getAdapter().getPageTitle(i).toString();
				bitmap1 = ((TabIconProvider)pager.getAdapter()).getIcon(i);
				bitmap2 = ((TabIconProvider)pager.getAdapter()).getSelectedIcon(i);
				TabButton tabButton = new TabButton(getContext());
				
				tabButton.setText(title);
				tabButton.setBitmap(bitmap1);
				tabButton.setBitmapSelected(bitmap2);
				
				tabButton.setTextColor(getResources().getColor(R.color.tab_text_color));
				tabButton.setTextColorSelected(getResources().getColor(R.color.tab_text_selected_color));
				
				addTab(i, tabButton);
			} else {
				title = pager.getAdapter().getPageTitle(i).toString();
				this.addTextTab(i, title);
			}
		}

		updateTabStates();
		// Tab left edges are only known after layout, so on the next global layout the scroll
		// target is synced to the pager's current item; the listener removes itself, so this runs
		// once per populateTabs.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);

				currentPosition = pager.getCurrentItem();
				updateScrollTarget(currentPosition, 0);
			}

		});
	}

	/**
	 * Update tabs' states as selected position and scroll target
	 */
	public final void updateTabStates() {
		// Only TabButton children get a highlight value, so text tabs are left as they are.
		int childCount = tabCount;
		for (int i = 0; i < childCount; i++) {
			View view = tabContainer.getChildAt(i);
			if (view instanceof TabButton) {
				((TabButton)view).setSelected(i == selectedPosition);
				
				// Computed as selectedPosition * tabWidth rather than measured; selected tab 1
				// with 200 px tabs gives 200.
				int tabLeft = selectedPosition * tabWidth;
				
				if (((TabButton)view).isSelected()) {
					// Distance from the target to the selected tab, in tab widths; with target 250
					// and tabLeft 200 this is 0.25, so the selected tab gets 0.75.
					float alpha1 = Math.abs((float) (scrollTarget - tabLeft) / tabWidth);

					// After a tab click the selected tab shows full highlight, and since the
					// neighbour branches test !pendingClick, every other tab gets 0 until the
					// target reaches the selected tab.
					if (pendingClick) {
						((TabButton)view).setNearSelectedPercent(1.0F);
					} else {
						((TabButton)view).setNearSelectedPercent(1.0F - alpha1);
					}

					if (alpha1 ==  0.0) {
						pendingClick = false;
					}				

				} else if (i - selectedPosition == 1 && !pendingClick) {
					// The right neighbour gains highlight as the target moves past the selected
					// tab; with target 250, tabLeft 200 and width 200, alpha is |250 - 400| / 200
					// = 0.75, so it gets 0.25 and the pair sums to 1.
					if (scrollTarget > tabLeft) {
						float alpha1 = Math.abs((float) (scrollTarget - (tabLeft + tabWidth)) / tabWidth);
						((TabButton)view).setNearSelectedPercent(1.0F - alpha1);
					} else {
						((TabButton)view).setNearSelectedPercent(0.0f);
					}
				} else if (selectedPosition - i == 1 && !pendingClick) {
					// Mirror case for the left neighbour, which gains highlight only while the
					// target is left of the selected tab.
					if (scrollTarget < tabLeft) {
						float alpha1 = Math.abs((float) (scrollTarget - (tabLeft - tabWidth)) / tabWidth);
						((TabButton)view).setNearSelectedPercent(1.0F - alpha1);
					} else {
						((TabButton)view).setNearSelectedPercent(0.0F);
					}
				} else {
					((TabButton)view).setNearSelectedPercent(0.0F);
				}
			}
		}
	}

	private void addTextTab(final int position, String title) {
		TextView textTab = new TextView(getContext());
		textTab.setText(title);
		textTab.setGravity(Gravity.CENTER);
		textTab.setSingleLine();
		
		addTab(position, textTab);
	}

	private void addIconTab(final int position, String text, Bitmap bitmap1, Bitmap bitmap2) {
		
		TabButton tabButton = new TabButton(getContext());
		
		tabButton.setText(text);
		tabButton.setBitmap(bitmap1);
		tabButton.setBitmapSelected(bitmap2);
		
		tabButton.setTextColor(getResources().getColor(R.color.tab_text_color));
		tabButton.setTextColorSelected(getResources().getColor(R.color.tab_text_selected_color));

		addTab(position, tabButton);
	}

	/**
	 * Set by a click that changes the page, cleared once the scroll target lands exactly on the
	 * selected tab.
	 */
	private boolean pendingClick;

	private void addTab(final int position, View view) {
		
		view.setFocusable(true);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the tab that is already current does not set pendingClick; the page
				// jump is made without smooth scrolling.
				if (position != pager.getCurrentItem()) {
					pendingClick = true;
				}
				pager.setCurrentItem(position, false);
			}
		});

		tabContainer.addView(view, position, tabLayoutParams);
	}

	/**
	 * Update scrolling position for HorizontalScrollView
	 */
	private void updateScrollTarget(int position, int positionOffsetPixels) {
		if (tabCount == 0) {
			return;
		}

		// Uses the tab's laid-out left edge, which is 0 for every tab before the first layout.
		int newScrollX = tabContainer.getChildAt(position).getLeft() + positionOffsetPixels;
		// The edge offset is not subtracted for the first tab at rest, so that target stays at the
		// tab's left edge.
		if (position > 0 || positionOffsetPixels > 0) {
			newScrollX -= edgeOffset;
		}

		// Only a changed target is stored and re-runs updateTabStates, so repeated scroll events
		// with the same pixel value do no work.
		if (newScrollX != this.scrollTarget) {
			this.scrollTarget = newScrollX;
			this.updateTabStates();
		}
	}
	

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Draws the divider along the top edge at y = 0, across the full width, with the stroke
		// width and colour read from resources in the constructor.
		canvas.drawLine(0, 0, getWidth(), 0, dividerPaint);
	}
}
