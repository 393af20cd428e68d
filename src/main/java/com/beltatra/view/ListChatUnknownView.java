/*
 * Shows a placeholder bubble for a chat message, made of an icon and a text from the layout.
 * setMessage stores the message and tints both by direction, using the sender text colour for
 * outgoing messages and separate icon and text colours for incoming ones. The text size follows
 * the app setting only at construction time.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.Message2;

public class ListChatUnknownView extends LinearLayout {
	private ImageView image;
	private TextView text;
	private Message2 message;

	public ListChatUnknownView(Context context) {
		this(context, null);
	}

	public ListChatUnknownView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListChatUnknownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
		// so findViewById finds them directly.
		inflater.inflate(R.layout.list_chat_unknown, this, true);

		image = (ImageView) findViewById(R.id.image_unknown);
		text = (TextView) findViewById(R.id.text_unknown_message);
		getContext().getApplicationContext();
		// Uses textSize.size() as is, without the 12 sp offset the tip view adds to value().
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, IMClientApplication.getAppSettings().textSize.size());
	}

	public Message2 getMessage() {
		return message;
	}

	public void setMessage(Message2 value) {
		// The message is kept only so getMessage can return it; nothing else here reads it.
		message = value;
		Context context = getContext();
		// Outgoing messages give the icon tint and the text one shared colour. Incoming messages
		// tint the icon with tin_color and colour the text with the receiver colour. The text
		// content itself is left as the layout set it.
		if (value.outgoing) {
			image.setColorFilter(context.getResources().getColor(R.color.chat_sender_text_color));
            text.setTextColor(context.getResources().getColor(R.color.chat_sender_text_color));
		} else {
			image.setColorFilter(context.getResources().getColor(R.color.tin_color));
            text.setTextColor(context.getResources().getColor(R.color.chat_receiver_text_color));
		}
    }
}
