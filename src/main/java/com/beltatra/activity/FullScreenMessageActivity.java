/*
 * Shows the text of one stored message full-screen in large type, with its links and mentions
 * active. start opens it for a result with request code 10. A tap on a mention returns that user's
 * id as USER_ID with RESULT_OK. Any tap that moves less than 10dp closes the screen.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.beltatra.data.MessageStore;
import com.beltatra.model.Message2;
import com.beltatra.model.UserRecordStore;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.views.TextViewFixTouchConsume;
import com.beltatra.view.ListChatBubbleMessage;

public class FullScreenMessageActivity extends BaseFragmentActivity {

	/**
	 * Extra holding the message's clientId, which loadMessage looks up in MessageStore.
	 */
	private static final String MESSAGE_UUID = "messageUUID";
	public static final  String USER_ID = "userId";
	private TextViewFixTouchConsume textView;

	/**
	 * The fixed request code 10 lets the caller match the mention result in its onActivityResult.
	 */
	public static void start(Activity a, Message2 message) {
		Intent i = new Intent(a, FullScreenMessageActivity.class);
		Bundle extras = new Bundle();
		extras.putString(MESSAGE_UUID, message.clientId);
		i.putExtras(extras);

		a.startActivityForResult(i, 10);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so slide handling is already off when the base class sets
		// up.
		disableSlide();

		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_full_screen_message);

		
		textView = (TextViewFixTouchConsume) this.findViewById(R.id.text_view);

		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
		textView.setGravity(Gravity.LEFT);

		textView.setTextColor(getResources().getColor(R.color.chat_receiver_text_color));
		textView.setLinkTextColor(getResources().getColor(R.color.chat_receiver_link_text_color));

		loadMessage();
	}

	/**
	 * A uuid that no longer resolves leaves the text empty but keeps the screen open.
	 */
	private void loadMessage() {

		Intent i = getIntent();
		getApplicationContext();
		Message2 message = MessageStore.getInstance().findMessageByUuid(i.getStringExtra(MESSAGE_UUID));
		if (message == null) {
			return;
		}

		ListChatBubbleMessage.applyTextLinks(FullScreenMessageActivity.this, textView, message, new ListChatBubbleMessage.MentionClickListener() {
			@Override
			public void onMentionClick(UserRecordStore.UserRecord record) {
				// The user id is put into the launching intent itself, which is then handed back
				// as the result.
				i.putExtra(USER_ID, record.userId);
				FullScreenMessageActivity.this.setResult(RESULT_OK, i);
				FullScreenMessageActivity.this.finish();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed because loadMessage reads the uuid from getIntent().
		setIntent(intent);
		loadMessage();
	}

	private float downX;
	private float downY;


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first, so links and mentions still receive taps. The method then
		// returns true in every case, so the event always counts as consumed.
		super.dispatchTouchEvent(ev);

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The press position is kept to measure movement when the finger lifts.
			downX = ev.getX();
			downY = ev.getY();
		}

		// a tap without noticeable movement closes the screen
		if (ev.getAction() == MotionEvent.ACTION_UP){
			if( Math.abs(downX - ev.getX()) < DensityUtils.dpToPx(getApplicationContext(),10) &&
					Math.abs(downY - ev.getY()) < DensityUtils.dpToPx(getApplicationContext(),10)) {
				finish();
			}

		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishScreen(){
		this.finish();
	}

	@Override
	protected final void onDelayedTask() {}
	@Override
	protected final void handleBroadcast(Intent intent) { }
	@Override
	protected final void configureIntentFilter(IntentFilter filter) { }
}
