/*
 * Builds a voice-message bubble in code from an icon and a duration label whose width grows with
 * the clip length. The constructor's isSender flag fixes the child order and the colours.
 * setMessage sizes the label, writes the length in seconds and picks the icon, starting its
 * animation when message.isSentByMe() holds.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.Message2;
import com.beltatra.utils.DensityUtils;

public class ListChatVoiceView extends LinearLayout {

	private ImageView voiceIcon;
	private TextView durationText;
	private boolean isSender;
	private Message2 message;
	
	/**
	 * Label width bounds in dp; setMessage converts them to pixels.
	 */
	private static int minWidth = 20;
	private static int maxWidth = 150;

	public ListChatVoiceView(Context context, boolean isSender) {
		super(context, null);
		this.isSender = isSender;
		// Child order follows isSender: label then icon for the sender, icon then label otherwise,
		// in LinearLayout's default horizontal orientation.
		if (isSender) {
			initTextView();
			initIcon();
		} else {
			initIcon();
			initTextView();
		}
	}

	private void initIcon() {
		voiceIcon = new ImageView(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		int margin = DensityUtils.dpToPx(getContext(), 8.0f);
		params.setMargins(margin, 0, margin, 0);
		addView(voiceIcon, params);
	}

	private void initTextView() {
		durationText = new TextView(getContext());
		// This first size is replaced a few lines below by the app text size setting.
		durationText.setTextSize(DensityUtils.pxToSp(getContext(), getResources().getDimension(R.dimen.chat_text_size)));
		LayoutParams lp0 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp0.gravity = Gravity.CENTER_VERTICAL;
		durationText.setGravity((isSender ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
		durationText.setTextColor(isSender ? getResources().getColor(R.color.chat_sender_text_color) : getResources().getColor(R.color.chat_receiver_text_color));
		addView(durationText, lp0);
		getContext().getApplicationContext();
		durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				IMClientApplication.getAppSettings().textSize.size());
	}

	public Message2 getMessage() {
		return message;
	}

	public void setMessage(Message2 message) {
		this.message = message;
		int min = DensityUtils.dpToPx(getContext(), minWidth);
		int max = DensityUtils.dpToPx(getContext(), maxWidth);
		LayoutParams layoutParams = (LayoutParams)durationText.getLayoutParams();
		// The computed width applies to the label only, not to the whole view.
		layoutParams.width = interpolateWidth(min, max, message.getVoiceInfo().length);
		durationText.setLayoutParams(layoutParams);
		// A zero length shows no text; a length of 12 shows 12 followed by a double-quote mark.
		if (message.getVoiceInfo().length == 0) {
			durationText.setText("");
		} else {
			durationText.setText(message.getVoiceInfo().length + "\"");
		}
		if (message.isSentByMe()) {
			voiceIcon.setImageResource(isSender ? R.drawable.chat_voice_sender_play : R.drawable.chat_voice_receiver_play);
			AnimationDrawable animationDrawable = (AnimationDrawable) voiceIcon.getDrawable();
			animationDrawable.start();
		} else {
			voiceIcon.setImageResource(isSender ? R.drawable.chat_voice_send : R.drawable.chat_voice_receive);
		}
	}

	/**
	 * Makes the same icon choice as the end of setMessage.
	 */
	private void updateIcon(Message2 message) {
		if (message.isSentByMe()) {
			voiceIcon.setImageResource(isSender ? R.drawable.chat_voice_sender_play : R.drawable.chat_voice_receiver_play);
			AnimationDrawable animationDrawable = (AnimationDrawable) voiceIcon.getDrawable();
			animationDrawable.start();
		} else {
			voiceIcon.setImageResource(isSender ? R.drawable.chat_voice_send : R.drawable.chat_voice_receive);
		}
    }
	
	/**
	 * Example: with min 20 dp and max 150 dp, an 11 s clip gives 20 + 130 × 0.672, about 107 dp,
	 * computed on the pixel values.
	 */
	private static int interpolateWidth(int min, int max, int duration) {
		return (int) (min + (max - min) * interpolate(duration));
	}

	// quintic ease-out over a 55 second range
	private static float interpolate(int duration) {
		// 0 s gives t = -1 and a result of 0, the minimum width; 55 s gives t = 0 and 1, the
		// maximum. Beyond 55 s the result exceeds 1, so 110 s gives 2 and a width of min plus
		// twice the range.
		float t = duration / 55.0f - 1.0f;
		return t * t * t * t * t + 1.0f;
	}
}
