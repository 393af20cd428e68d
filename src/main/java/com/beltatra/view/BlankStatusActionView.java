/*
 * A status panel that inflates blank_status_action_view into itself and has setters for an icon, a
 * message and one action button. The constructors all chain to the three-argument one. That
 * constructor inflates the layout and looks up the three children once, so every setter works on
 * those cached references and can be called right after construction.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;

public class BlankStatusActionView extends LinearLayout {
	private ImageView statusIcon;
	private TextView statusText;
	private Button actionButton;

	public BlankStatusActionView(Context context) {
		this(context, null);
	}

	public BlankStatusActionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BlankStatusActionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.blank_status_action_view, this, true);

		statusIcon = (ImageView)findViewById(R.id.image_view_status_icon);
		statusText = (TextView)findViewById(R.id.text_view_status);
		actionButton = (Button)findViewById(R.id.button_status);
	}

	public void setStatusText(String statusText) {
		this.statusText.setText(statusText);
	}

	public void setActionButtonText(String buttonText) {
		this.actionButton.setText(buttonText);
	}

	/**
	 * Hidden uses GONE, so the button gives up its space and the layout closes around it.
	 */
	public void setActionButtonVisible(boolean v) {
		this.actionButton.setVisibility(v ? View.VISIBLE : View.GONE);
	}

	public void setAction(OnClickListener listener) {
		this.actionButton.setOnClickListener(listener);
	}

	public void setImageResourceId(int resourceId) {
		this.statusIcon.setImageResource(resourceId);
	}
}
