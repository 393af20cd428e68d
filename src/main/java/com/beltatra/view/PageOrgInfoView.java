/*
 * Shows an organisation's name above a centred row of tags, built from an inflated layout. The
 * constructor styles the tag view once: 8dp spacing, 11dp text converted to pixels, grey text on a
 * pale yellow tag fill, and a 200dp width limit. setText and setTags then pass content straight to
 * the two child views.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.utils.DensityUtils;
import com.dalvinor.jinweexlib.componentView.TagsView;

import java.util.List;

public class PageOrgInfoView extends LinearLayout {
	private TagsView tagsView;
	private TextView orgNameView;

	public PageOrgInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.page_org_info_view, this, true);
		
		tagsView = (TagsView) findViewById(R.id.tags_view);
		
		orgNameView = (TextView) findViewById(R.id.text_view_org_name);
		
		
		tagsView.setAlign(TagsView.Align.CENTER);
		tagsView.setSpace(DensityUtils.dpToPx(getContext(), 8));
		// The size is passed in pixels from dpToPx, not in sp.
		tagsView.setTextSize(DensityUtils.dpToPx(getContext(), 11));
		tagsView.setTextColor(0xFF666666);
		tagsView.setTagColor(0xFFFFF6D8);
		tagsView.setMoreTextColor(0xFF666666);
		tagsView.setMaxWidth(DensityUtils.dpToPx(getContext(), 200));
	}

	public PageOrgInfoView(Context context) {
		this(context, null);
	}

	public PageOrgInfoView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	public void setText(String text) {
		orgNameView.setText(text);
	}

	public void setTags(List<String> tags) {
		tagsView.setTags(tags);
	}

	private static void noop() {}
}
