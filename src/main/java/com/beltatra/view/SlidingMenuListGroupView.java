/*
 * Header row of a sliding menu list, inflated from a layout, with a name, an expand indicator, a
 * badge and a left spacer for indentation. setExpanded swaps or rotates the indicator. setCenter
 * switches to a centred-title style that hides the indicator and badge. setBadge shows a capped
 * count. setExpanded returns early while the indicator is not visible, so once setCenter(true)
 * hides it, expand calls do nothing.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.utils.DensityUtils;

public class SlidingMenuListGroupView extends RelativeLayout {
	
	private ImageView indicatorImage;
	private TextView nameView;
	private TextView centerNameView;
	private TextView leftMarginView;
	private BadgeView badgeView;
	private boolean expanded;
	private boolean center;
	private int indentation;
	private Object object;

	public SlidingMenuListGroupView(Context context) {
		this(context, null);
	}	
	
	public SlidingMenuListGroupView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SlidingMenuListGroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sliding_menu_list_group_view, this, true);
		
		indicatorImage = (ImageView) findViewById(R.id.group_indicator);
		nameView = (TextView) findViewById(R.id.group_name);
		centerNameView = (TextView) findViewById(R.id.group_name_center);
		leftMarginView = (TextView) findViewById(R.id.group_left_margin);
		badgeView = (BadgeView) findViewById(R.id.view_number);
		
		indicatorImage.setColorFilter(getResources().getColor(R.color.sliding_menu_group_icon_color));
	}

	public void setBadge(int value, int color) {
        if (value > 0) {
        	badgeView.setBadgeBackgroundColor(color);
        	badgeView.setBadgeMargin(0, 0);
            // Counts of 100 and above show as "99+", so the badge text is at most three
            // characters.
            if (value >= 100) {
            	badgeView.setText("99+");
            } else {
            	badgeView.setText(String.valueOf(value));
            }
            
            badgeView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            if (badgeView != null)
            	badgeView.setVisibility(View.INVISIBLE);
        }		
		
	}
	
	@SuppressWarnings("unused")
	private boolean isExpanded() {
		return this.expanded;
	}

	public void setExpanded(boolean expanded, boolean animated) {
		
		// A hidden indicator, as in the centred style, makes this a no-op, and so does asking for
		// the state already held.
		if (indicatorImage.getVisibility() != View.VISIBLE) {
			return;
		}
		
		if (this.expanded == expanded) {
			return;
		}
		
		
		if (animated) {
			indicatorImage.clearAnimation();
			// Runs before expanded changes, so the image shown during the rotation is the one for
			// the old state.
			updateIndicatorImage();
			
			this.expanded = expanded;

			RotateAnimation animation = null;
			
			float cx = indicatorImage.getWidth() / 2f;
			float cy = indicatorImage.getHeight() / 2f;
			
			if (expanded) {
				// Example: expanding rotates the closed-state image 90 degrees clockwise about its
				// centre over 100 ms; with fillAfter false the rotation is dropped at the end, and
				// onAnimationEnd swaps in the open-state image.
				animation = new RotateAnimation(0, 90.0f, cx, cy);
			} else {
				animation = new RotateAnimation(0, -90.0f, cx, cy);
			}
			
			animation.setDuration(100);
			animation.setFillAfter(false);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					indicatorImage.clearAnimation();
					updateIndicatorImage();
				}
			});
			
			indicatorImage.startAnimation(animation);
		} else {
			this.expanded = expanded;
			updateIndicatorImage();
		}
	}
	
	private void updateIndicatorImage() {

		if (expanded) {
			indicatorImage.setImageResource(R.drawable.group_is_open);
		} else {
			indicatorImage.setImageResource(R.drawable.group_is_close);
		}
	}
	
	public int getIndentation() {
		return indentation;
	}
	
	public void setIndentation(int indentation) {
		
		// The field starts at 0, so setIndentation(0) on a fresh view leaves the spacer with the
		// params from its layout file.
		if (this.indentation == indentation) {
			return;
		}
		
		this.indentation = indentation;
		
		// The new params have width equal to indentation converted from dp to px and a fixed
		// height of 10 px, and they replace the spacer's previous params along with any rules
		// those held.
		LayoutParams params = new LayoutParams(
				DensityUtils.dpToPx(getContext(), indentation), 10);
		
		leftMarginView.setLayoutParams(params);
	}
	
	public void setCenter(boolean center) {
		this.center = center;
		
		if (center) {
			// Copies the name text at this moment; later setText calls update only nameView, so
			// the text must be set before setCenter(true).
			centerNameView.setText(nameView.getText());
			centerNameView.setVisibility(View.VISIBLE);
			nameView.setVisibility(View.GONE);
			indicatorImage.setVisibility(View.GONE);
			badgeView.setVisibility(View.GONE);
			
			setBackgroundResource(R.drawable.slide_menu_item_background);
		} else {
			centerNameView.setVisibility(View.GONE);
			nameView.setVisibility(View.VISIBLE);
			indicatorImage.setVisibility(View.VISIBLE);
			// The badge becomes INVISIBLE here, so a non-zero count has to be set again through
			// setBadge.
			badgeView.setVisibility(View.INVISIBLE);
			
			setBackgroundResource(R.drawable.slide_menu_group_background);
		}
	}
	
	@SuppressWarnings("unused")
	private boolean isCenter() {
		return center;
	}
	
	public void setText(String text) {
		nameView.setText(text);
	}

	public Object getObject() {
		return object;
	}

	/**
	 * Arbitrary value held for the caller; this view never reads it.
	 */
	public void setObject(Object object) {
		this.object = object;
	}
}
