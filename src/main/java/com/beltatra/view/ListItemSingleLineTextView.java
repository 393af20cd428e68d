/*
 * Shows a single-line list item with a circular icon, a text, a badge and a forward arrow. The
 * bottom line, badge and arrow start hidden; showForward and setBadge reveal the latter two. The
 * icon's size and left margin are set in dp and converted to pixels.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.utils.DensityUtils;

public class ListItemSingleLineTextView extends RelativeLayout {

	private CircleImageView iconImage;
	private TextView firstText;
	private BadgeView badgeView;
	private ImageView forwardImage;
	private View bottomLine;

	public ListItemSingleLineTextView(Context context) {
		this(context, null);
	}

	public ListItemSingleLineTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListItemSingleLineTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_item_single_line_text_view, this, true);
		iconImage = (CircleImageView) findViewById(R.id.icon);
		firstText = (TextView) findViewById(R.id.firstText);
		badgeView = (BadgeView) findViewById(R.id.list_item_badge);
		bottomLine = findViewById(R.id.bottom_line);
		forwardImage = (ImageView) findViewById(R.id.image_forword);
		iconImage.setShowCircle(true);
		iconImage.setShowCircleBySelf(true);
		bottomLine.setVisibility(View.GONE);
		badgeView.setVisibility(View.GONE);
		forwardImage.setVisibility(View.GONE);
	}
	
	public final void showForward() {
		forwardImage.setVisibility(View.VISIBLE);
	}

	/**
	 * The indentation is the icon's left margin, converted from dp to pixels.
	 */
	public void setIndentation(int indentationDips) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconImage
				.getLayoutParams();
		layoutParams.leftMargin = DensityUtils.dpToPx(getContext(),
				indentationDips);
		iconImage.setLayoutParams(layoutParams);
	}

	public TextView getTextView() {
		return firstText;
	}

	public CircleImageView getIconImage() {
		return iconImage;
	}
	
	/**
	 * Sets the icon's width and height to the same dp size, so it stays square.
	 */
	public void setIconImageSize(float dip) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconImage
				.getLayoutParams();
		layoutParams.width = DensityUtils.dpToPx(getContext(), dip);
		layoutParams.height = DensityUtils.dpToPx(getContext(), dip);
		iconImage.setLayoutParams(layoutParams);
	}

	/**
	 * The badge must not be null. "." or " " gives a small dot with no text, any other non-empty
	 * text gives a small padded badge showing it at 11 dp, and empty text hides the badge.
	 */
	public void setBadge(String badge) {
		if (badge.equals(".") || badge.equals(" ")) {
			// For very small badge
			badgeView.setBackgroundResource(R.drawable.badge_tab_very_small);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
			badgeView.setText(" ");
			badgeView.setPadding(0, 0, 0, 0);
			badgeView.setVisibility(View.VISIBLE);
		} else if (badge.length() > 0) {
			badgeView.setBackgroundResource(R.drawable.badge_tab_small);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			badgeView.setBadgeMargin(0, 0);
			badgeView.setText(badge);
			int padding = getResources().getDimensionPixelSize(R.dimen.small_badge_padding);
			badgeView.setPadding(padding, 0, padding, 0);
			badgeView.setVisibility(View.VISIBLE);
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}

}
