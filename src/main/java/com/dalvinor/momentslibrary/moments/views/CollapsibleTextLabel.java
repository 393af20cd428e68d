/*
 * Shows formatted text that folds to ten lines, with a toggle button when the text is longer. The
 * line count is only known after layout, so setText and a button click clear the measured flag and
 * request layout. onLayout then posts a LineCountChecker, which reads the count and sets the
 * maximum lines and the button label. expandState 2 means the next check collapses the text, 1
 * means it expands the text, and 0 means the text is short.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.text.TextFormatter;

public class CollapsibleTextLabel extends LinearLayout implements View.OnClickListener {
	private LinkTextView contentView;
	private TextView toggleButton;
	/**
	 * Starts true, so no line check runs until the first setText.
	 */
	private boolean measured = true;
	
	private CharSequence text;
	private int expandState;

	public CollapsibleTextLabel(Context context) {
		this(context, null);
	}

	public CollapsibleTextLabel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CollapsibleTextLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.textview_moments_collapsible, this, true);
		contentView = (LinkTextView) findViewById(R.id.text_view_content);
		toggleButton = (TextView) findViewById(R.id.text_view_button);
		toggleButton.setOnClickListener(this);
		toggleButton.setVisibility(View.GONE);
	}

	public void setText(CharSequence text) {
		// Text equal to the current text is ignored. A null current text always lets the new value
		// through.
		if (this.text != null && this.text.equals(text)) {
			return;
		}
		
		this.text = text;
		measured = false;
		// State 2 makes the first check after new text collapse it.
		expandState = 2;
		
		if (text != null) {
			contentView.setContent(TextFormatter.format(getContext(), text.toString(), true));
		} else {
			contentView.setContent(text);
		}
		
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if (!measured) {
			measured = true;
			// Posting runs the check after this layout pass has finished, when the line count
			// reflects the laid-out text.
			post(new LineCountChecker());
		}
	}

	@Override
	public void onClick(View v) {
		// The button only triggers a new check, which switches between states 1 and 2.
		measured = false;
		requestLayout();
	}

	final class LineCountChecker implements Runnable {
		@Override
		public void run() {
			int count = contentView.getLineCount();
			if (count <= 10) {
				expandState = 0;
				toggleButton.setVisibility(View.GONE);
				// Short text gets room for eleven lines.
				contentView.setMaxLines(11);
			} else {
				if (expandState == 2) {
					contentView.setMaxLines(10);
					toggleButton.setVisibility(View.VISIBLE);
					toggleButton.setText(getResources().getString(R.string.string_open_description));
					expandState = 1;
				} else if (expandState == 1) {
					// When expanded, the text is still capped at fifty lines.
					contentView.setMaxLines(50);
					toggleButton.setVisibility(View.VISIBLE);
					toggleButton.setText(getResources().getString(R.string.string_close_description));
					expandState = 2;
				}
			}
		}
	}
}
