/*
 * A dialog body view that fills itself with the call_dialog_view layout and adds no behavior of
 * its own.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.beltatra.banbi.R;

public class CallDialogView extends RelativeLayout{
	public CallDialogView(Context context) {
		super(context);
	}

	/**
	 * The constructor that takes only a context does not reach this inflation step.
	 */
	public CallDialogView(Context context, AttributeSet attrs) {
		super(context,attrs);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.call_dialog_view, this, true);
	}
}
