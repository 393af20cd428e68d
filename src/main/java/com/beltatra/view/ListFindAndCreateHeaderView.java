/*
 * Shows a header with a left and a right item, each an image with text, and forwards taps on
 * either item to one OnClickEvent callback. The callback may be set or replaced at any time; with
 * none set, taps do nothing.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;

public class ListFindAndCreateHeaderView extends LinearLayout {
	private ImageView leftImage;
	private TextView leftText;
	private ImageView rightImage;
	private TextView rightText;

	private OnClickEvent onClickEvent;

	public OnClickEvent getOnClickEvent() {
		return onClickEvent;
	}

	public void setOnClickEvent(OnClickEvent onClickEvent) {
		this.onClickEvent = onClickEvent;
	}

	public ListFindAndCreateHeaderView(Context context) {
		this(context, null);
	}

	public ListFindAndCreateHeaderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Java runs field initializers before this body, so both click listeners already exist when
	 * they are attached to the two item layouts.
	 */
	public ListFindAndCreateHeaderView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_find_and_create_header_view, this, true);
		leftImage = (ImageView) findViewById(R.id.image_view_left);
		leftText = (TextView) findViewById(R.id.text_view_left);
		rightImage = (ImageView) findViewById(R.id.image_view_right);
		rightText = (TextView) findViewById(R.id.text_view_right);
		LinearLayout leftLayout = (LinearLayout) findViewById(R.id.layout_left);
		LinearLayout rightLayout = (LinearLayout) findViewById(R.id.layout_right);

		leftLayout.setOnClickListener(leftClickListener);
		rightLayout.setOnClickListener(rightClickListener);
	}

	public void setLeftText(String text) {
		leftText.setText(text);
	}

	public void setRightText(String text) {
		rightText.setText(text);
	}

	public void setLeftImageResource(int id) {
		leftImage.setImageResource(id);
	}

	public void setRightImageResource(int id) {
		rightImage.setImageResource(id);
	}

	/**
	 * Reads onClickEvent at tap time, so a callback set after construction is still used.
	 */
	private View.OnClickListener leftClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onClickEvent != null)
				onClickEvent.onLeftClick();
		}
	};

	private View.OnClickListener rightClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (onClickEvent != null)
				onClickEvent.onRightClick();
		}
	};

	/**
	 * Receives taps on the header's two items, one method call per tap.
	 */
	public interface OnClickEvent {
		public void onLeftClick();

		public void onRightClick();
	}

}
