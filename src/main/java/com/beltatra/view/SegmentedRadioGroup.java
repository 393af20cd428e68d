package com.beltatra.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.beltatra.banbi.R;

/**
 * A segmented RadioGroup with buttons.
 * <p />
 * In order to customize the color, call one of the following methods:
 * <ul>
 * <li>{@link #setTintColor(int)}</li>
 * <li>{@link #setTintColor(int, int)}</li>
 * </ul>
 */
public class SegmentedRadioGroup extends RadioGroup
{
	private int tintColor;
	private int checkedTextColor = 0xffffffff;
	private Resources resources;
	/**
	 * One dp in pixels, e.g. 3 at density 3.0.
	 */
	private final int dividerWidth;


	/**
	 * Builds a new segmented radio group programmatically.
	 * 
	 * @param context
	 *            The {@link Context}.
	 */
	public SegmentedRadioGroup(Context context)
	{
		super(context);
		resources = getResources();
		tintColor = resources.getColor(R.color.radio_button_selected_color);

		// Convert 1dp to current px value.
		dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
	}

	/**
	 * Layout constructor used when inflated from an XML layout file.
	 * 
	 * @param context
	 *            The {@link Context}.
	 * @param attrs
	 *            Layout attributes from the XML file.
	 */
	public SegmentedRadioGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		resources = getResources();
		tintColor = resources.getColor(R.color.radio_button_selected_color);

		// Convert 1dp to current px value.
		dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Children exist only after inflation. Children added in code need an explicit
		// applySegmentStyles or setTintColor call.
		applySegmentStyles();
	}

	/**
	 * <p>
	 * Sets both the border and button's background color to the given color.
	 * </p>
	 * 
	 * @param color
	 *            The color to be applied. Use
	 *            {@code YourActivity.this.getResources().getColor(R.color.your_color)}
	 *            .
	 */
	public void setTintColor(final int color)
	{
		tintColor = color;

		applySegmentStyles();
	}

	/**
	 * <p>
	 * Sets an individual border and checked color.
	 * </p>
	 * 
	 * @param tintColor
	 *            The tint color to be applied. Use
	 *            {@code YourActivity.this.getResources().getColor(R.color.your_color)}
	 *            .
	 * @param checkedTextColor
	 *            The text color when the button is checked. Use
	 *            {@code YourActivity.this.getResources().getColor(R.color.your_color)}
	 *            .
	 */
	public void setTintColor(final int tintColor, final int checkedTextColor)
	{
		this.tintColor = tintColor;
		this.checkedTextColor = checkedTextColor;

		applySegmentStyles();
	}

	/**
	 * Styles visible children as left, middle and right segments; a single child gets the default
	 * shape. Every child must be a Button whose drawables are GradientDrawables.
	 */
	public final void applySegmentStyles()
	{
		// Get the number of buttons.
		final int count = super.getChildCount();

		// Expects at least one visible child; the search below does not stop at the end of the
		// list.
		if (count > 1)
		{
			// Find first visible.
			int i = 0;
			View child = getChildAt(i++);
			while (child.getVisibility() != View.VISIBLE)
			{
				child = getChildAt(i++);
			}

			// Set first button.
			styleSegment(child, R.drawable.radio_checked_left, R.drawable.radio_unchecked_left);

			// Overlap the first button's border with the next one.
			final RadioGroup.LayoutParams layoutMargin = (RadioGroup.LayoutParams) child.getLayoutParams();
			RadioGroup.LayoutParams layoutMarginFirst = new RadioGroup.LayoutParams(layoutMargin.width, layoutMargin.height, layoutMargin.weight);
			// The negative right margin makes neighbouring segments overlap by one divider width,
			// so shared borders draw once.
			layoutMarginFirst.setMargins(0, 0, -dividerWidth, 0);
			child.setLayoutParams(layoutMarginFirst);

			int maxVisibleIndex = i - 1;

			// Set middle buttons.
			for (; i < count; ++i)
			{
				// Hidden children are styled too, so they fit in if later shown. The last visible
				// child is restyled as the right segment afterwards.
				child = getChildAt(i);

				// Set buttons to normal state for further parsing.
				styleSegment(child, R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle);

				// Remove 1dp margin to avoid double border.
				final RadioGroup.LayoutParams layoutMarginMiddle = (RadioGroup.LayoutParams) child.getLayoutParams();
				RadioGroup.LayoutParams layoutMarginFirstMiddle = new RadioGroup.LayoutParams(layoutMarginMiddle.width, layoutMarginMiddle.height, layoutMarginMiddle.weight);
				layoutMarginFirstMiddle.setMargins(0, 0, -dividerWidth, 0);
				child.setLayoutParams(layoutMarginFirstMiddle);

				if (child.getVisibility() == View.VISIBLE)
				{
					// Update max index to get the last visible view.
					maxVisibleIndex = i;
				}
			}

			// Get last visible object.
			child = getChildAt(maxVisibleIndex);
			styleSegment(child, R.drawable.radio_checked_right, R.drawable.radio_unchecked_right);

			final RadioGroup.LayoutParams layoutMarginLast = (RadioGroup.LayoutParams) child.getLayoutParams();
			RadioGroup.LayoutParams layoutMarginFirstLast = new RadioGroup.LayoutParams(layoutMarginLast.width, layoutMarginLast.height, layoutMarginLast.weight);
			// The last segment gets no negative margin so the group does not overhang its right
			// edge.
			layoutMarginFirstLast.setMargins(0, 0, 0, 0);
			child.setLayoutParams(layoutMarginFirstLast);
		}
		else if (count == 1)
		{
			final View child = getChildAt(0);
			styleSegment(child, R.drawable.radio_checked_default, R.drawable.radio_unchecked_default);
		}
	}

	private void styleSegment(View view, int drawable_checked, int drawable_unchecked)
	{
		// Create the color states.
		final int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed }, 							// Pressed.
				new int[] { -android.R.attr.state_pressed, -android.R.attr.state_checked }, 	// Normal.
				new int[] { -android.R.attr.state_pressed, android.R.attr.state_checked } // Checked.
				};

				final int[] colors = new int[] {
						Color.GRAY, 			// Pressed.
						tintColor, 				// Normal.
						checkedTextColor }; 	// Checked.

				// Create and set text color.
				final ColorStateList colorStateList = new ColorStateList(states, colors);
				((Button) view).setTextColor(colorStateList);

				// Get background resources.
				Drawable selected = resources.getDrawable(drawable_checked).mutate();
				Drawable normal = resources.getDrawable(drawable_unchecked).mutate();

				// Set colors.
				((GradientDrawable) selected).setColor(tintColor);
				((GradientDrawable) normal).setStroke(dividerWidth, tintColor);

				// Create state list drawable.
				final StateListDrawable stateListDrawable = new StateListDrawable();
				stateListDrawable.addState(new int[] { -android.R.attr.state_checked }, normal);
				stateListDrawable.addState(new int[] { android.R.attr.state_checked }, selected);

				// Set the background depending on device OS version.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					view.setBackground(stateListDrawable);
				}
				else
				{
					view.setBackgroundDrawable(stateListDrawable);
				}
	}
}
