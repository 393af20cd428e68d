/*
 * Renders a one-line tip for a chat message and, for outgoing messages of type CANCELED or
 * CANCELING that carry a payload, shows a re-edit link for a limited time. setMessage decides
 * whether the link is visible. A tap on the link passes the held message's payload to the
 * registered OnReeditEvent listener, so setMessage must run before the link can be tapped.
 */
package com.beltatra.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.Message2;

import java.util.Date;

public class ListChatTipView extends LinearLayout {
	private TextView tipText;
	private TextView reeditText;
	private Message2 message;

	private OnReeditEvent onReeditEvent;
	public OnReeditEvent getOnReeditEvent() {
		return onReeditEvent;
	}
	public void setOnReeditEvent(OnReeditEvent onReeditEvent) {
		this.onReeditEvent = onReeditEvent;
	}
	
	

	public ListChatTipView(Context context) {
		this(context, null);
	}

	public ListChatTipView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListChatTipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_chat_tip, this, true);

		tipText = (TextView) findViewById(R.id.text_tip_message);
		reeditText = (TextView) findViewById(R.id.text_reedit_message);
		// Hidden until setMessage finds a qualifying message, so the click handler below can only
		// fire once a message is held.
		reeditText.setVisibility(GONE);
		reeditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onReeditEvent != null) {
					// Hands back the payload of whatever message is held at tap time; with no
					// listener set, the tap does nothing.
					onReeditEvent.onReedit(message.payload);
				}
			}
		});
		getContext().getApplicationContext();
		// Both texts scale with the app text size setting plus a fixed 12 sp, so a setting value
		// of 2 gives 14 sp.
		tipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, IMClientApplication.getAppSettings().textSize.value() + 12.0f);
		reeditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f + IMClientApplication.getAppSettings().textSize.value());
	}

	public Message2 getMessage() {
		return message;
	}

	public void setMessage(Message2 value) {
		message = value;
		tipText.setText(message.getDisplayText(getContext()));
		// The link shows only when every check passes: CANCELED or CANCELING type, outgoing,
		// non-empty payload and inside the window. Every other path hides it, which also resets a
		// view that was bound to an earlier message.
		if (value.contentType == Message2.MessageType.CANCELED || value.contentType == Message2.MessageType.CANCELING) {
			// The window test uses the absolute difference, so a message date up to 900000 ms in
			// the future also qualifies.
			if (value.outgoing && !TextUtils.isEmpty(value.payload)) {
				// re-editing is offered for 15 minutes only
				if (Math.abs(new Date().getTime() - value.date.getTime()) <= 15 * 60 * 1000) {
					reeditText.setVisibility(VISIBLE);
				} else {
					reeditText.setVisibility(GONE);
				}
			} else {
				reeditText.setVisibility(GONE);				
			}
		} else {
			reeditText.setVisibility(GONE);
		}
    }
	
	/**
	 * Replaces the displayed text without touching the held message or the re-edit link's
	 * visibility.
	 */
	public void setText(final String text) {
		tipText.setText(text);
	}
	public interface OnReeditEvent {
		void onReedit(String text);
	}
}
