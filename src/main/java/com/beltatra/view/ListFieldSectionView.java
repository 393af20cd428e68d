/*
 * A section header for a field list: setTitle shows the given name or, when the name is null or
 * empty, hides it and shows a blank placeholder text instead, so after each call exactly one of
 * the two texts is visible.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;

public class ListFieldSectionView extends FrameLayout {

	private TextView sectionNameText;
	private TextView blankText;
	
	public ListFieldSectionView(Context context) {
		this(context, null);
	}
	
	public ListFieldSectionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ListFieldSectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this FrameLayout lets findViewById reach both texts directly.
		inflater.inflate(R.layout.list_field_section_view, this, true);
		
		blankText = (TextView)findViewById(R.id.text_blank);
		sectionNameText = (TextView)findViewById(R.id.text_section_name);
	}
	
	public void setTitle(String sectionName) {
		// The text is set before the check, so a null title leaves the name view empty as well as
		// hidden.
		sectionNameText.setText(sectionName);
		if (sectionName == null || sectionName.length() == 0) {
			sectionNameText.setVisibility(GONE);
			blankText.setVisibility(VISIBLE);
		} else {
			sectionNameText.setVisibility(VISIBLE);
			blankText.setVisibility(GONE);
		}
	}
}
