/*
 * Item row of a sliding menu list, inflated from a layout, with a tinted icon, a text view exposed
 * through getFirstText, a badge and a left spacer for indentation.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.utils.DensityUtils;

public class SlidingMenuListItemView extends RelativeLayout {

	private ImageView icon;
	private TextView firstTextView;
	private TextView leftMarginView;
	private BadgeView badgeView;
    private boolean unusedFlag = false;
    private int indentation;
    private String title = null;	
    
	public SlidingMenuListItemView(Context context) {
		this(context, null);
	}
	
	public SlidingMenuListItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenuListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sliding_menu_list_item_view, this, true);

		icon = (ImageView) findViewById(R.id.icon);
		firstTextView =  (TextView) findViewById(R.id.firstText);
		leftMarginView = (TextView) findViewById(R.id.item_left_margin);
		badgeView = (BadgeView) findViewById(R.id.view_number);
		
		icon.setColorFilter(getResources().getColor(R.color.sliding_menu_item_icon_color));
	}

	/**
	 * Callers set the row's text through the returned view, since the class has no text setter of
	 * its own.
	 */
	public TextView getFirstText() {
		return firstTextView;
	}
	
	public void setBadge(int value, int color) {
        if (value > 0) {
        	badgeView.setBadgeBackgroundColor(color);
        	badgeView.setBadgeMargin(0, 0);
            // Counts of 1000 and above show as "999+", a higher cap than the group row's "99+".
            if (value >= 1000) {
            	badgeView.setText("999+");
            } else {
            	badgeView.setText(String.valueOf(value));
            }
            
            badgeView.setVisibility(View.VISIBLE);
        } else {
            if (badgeView != null)
            	badgeView.setVisibility(View.INVISIBLE);
        }		
		
	}

	/**
	 * The size is in dp and is applied to both width and height; the icon's existing params are
	 * edited rather than replaced, so their placement rules are kept.
	 */
	public void setIconImageSize(float f) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
		layoutParams.width = DensityUtils.dpToPx(getContext(), f);
		layoutParams.height = DensityUtils.dpToPx(getContext(), f);
		
		icon.setLayoutParams(layoutParams);
	}

	public int getIndentation() {
		return indentation;
	}

	public void setIndentation(int indentation) {
		// An unchanged value returns early. Otherwise the spacer's params are replaced with width
		// equal to indentation converted from dp to px and a fixed height of 10 px.
		if (this.indentation == indentation) {
			return;
		}
		
		this.indentation = indentation;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				DensityUtils.dpToPx(getContext(), indentation), 10);

		leftMarginView.setLayoutParams(params);
	}	
}
