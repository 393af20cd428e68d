package com.beltatra.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltatra.banbi.R;

/** 应用设置
 * 
 * 新增参数步骤：<br>
 * 1. 添加属性<br>
 * 2. 保存设置，需在 save() 中添加保存逻辑<br>
 * 3. 载入设置，需在 load() 中添加载入逻辑<br>
 *
 */
public final class AppSettings implements StateStore {
	
	/**
	 * These are the SharedPreferences keys. Renaming one orphans the stored value, and load() then
	 * falls back to its default.
	 */
	private static final String ALERT_INCOMING_CALL = "setting_alertIncomingCall";
	private static final String ALERT_INCOMING_CALL_EVEN_IN_PHONE = "setting_alertIncomingCallEvenAlreadyInPhone";
	private static final String ENTER_SEND_MESSAGE = "setting_enterSendMessage";
	private static final String HIDE_INCOMING_CALL_WHEN_ANSWERING = "setting_hideIncomingCallWhenAnswering";
	private static final String PLAY_SOUND_WHEN_RECEIVE_MESSAGE = "setting_playSoundWhenReceiveMessage";
	private static final String PLAY_SOUND_WHEN_SEND_MESSAGE = "setting_playSoundWhenSendMessage";
	private static final String PLAY_VIBRATOR_WHEN_RECEIVE_MESSAGE = "setting_playVibratorWhenReceiveMessage";
	private static final String TEXT_SIZE = "setting_textSize";
	
	/**
	 * value() is the persisted form, -2..2. size() maps each step to a text size two units apart.
	 */
	public enum TextSize {
		
		SMALLEST(-2),
		SMALLER(-1),
		STANDARD(0),
		BIGGER(1),
		BIGGEST(2);
		
		private int value = 0;
		private TextSize(int value) {
			this.value = value;
		}
		
		/**
		 * Overloads the built-in valueOf(String). Any int outside -2..2, such as a corrupted
		 * stored value, becomes STANDARD instead of throwing.
		 */
		public final static TextSize valueOf(int value) {
			switch(value) {
			case -2:
				return SMALLEST;
			case -1:
				return SMALLER;
			case 0:
				return STANDARD;
			case 1:
				return BIGGER;
			case 2:
				return BIGGEST;
			default:
				return STANDARD;
			}
		}
		
		public final int value() {
			return this.value;
		}
		
		/**
		 * STANDARD is 16, and each step adds or removes 2. For example, BIGGER (1) gives 18 and
		 * SMALLEST (-2) gives 12.
		 */
		public final int size() {
			switch(this) {
			case SMALLEST:
				return 12;
			case SMALLER:
				return 14;
			case STANDARD:
				return 16;
			case BIGGER:
				return 18;
			case BIGGEST:
				return 20;
			default:
				return 16;
			}
		}
		
		/**
		 * Localized label for settings screens. It takes a Context, so it does not override
		 * Object.toString().
		 */
		public final String toString(Context context) {
			switch(this) {
			case SMALLEST:
				return context.getString(R.string.text_size_smallest);
			case SMALLER:
				return context.getString(R.string.text_size_smaller);
			case STANDARD:
				return context.getString(R.string.text_size_standard);
			case BIGGER:
				return context.getString(R.string.text_size_bigger);
			case BIGGEST:
				return context.getString(R.string.text_size_biggest);
			default:
				return context.getString(R.string.text_size_standard);
			}
		}
	}
	
	public Context context;

	/** 是否允许在收到新消息时播放声音提示 */
	public boolean playSoundWhenReceiveMessage = true;
	/** 是否允许在收到新消息时播放震动提示 */
	public boolean vibrateWhenReceiveMessage = true;
	/** 是否允许在发出消息时播放声音提示 */
	public boolean playSoundWhenSendMessage = false;
	/** 输入消息时，回车键是否发送消息（true: 回车=发送消息， false: 回车=换行）*/
	public boolean enterSendMessage = false;
	/** 来电时，是否弹出提示框，告诉用户是谁在打电话 */
	public boolean alertIncomingCall = false;
	/** 来电时，是否弹出提示框，即使电话已经放到耳边了 */
	private boolean alertIncomingCallEvenInPhone = true;
	/** 接听电话后，是否隐藏提示框 */
	public boolean hideIncomingCallWhenAnswering = false;
	/** 显示消息时，使用多大字体 */
	public TextSize textSize = TextSize.STANDARD;
	/** 应用中心是否显示“扫一扫”和“应用市场”，以及应用市场的地址（空：尚未开放） */
	public boolean scanQrEnabled = true;
	public boolean marketEnabled = true;
	public String marketUrl = "";
	/** Read by the main screen on creation. */
	public boolean enabled = true;
	
	/** 返回单件 */
	public static AppSettings getInstance() {
		return instance;
	}
	/** 返回单件实例 */
	private static AppSettings instance = new AppSettings();
	
	/** 是否允许在发出消息时播放声音提示 */
	private boolean getPlaySoundWhenSendMessage() {
		return playSoundWhenSendMessage;
	}
	/** 是否允许在发出消息时播放声音提示 */
	private void setPlaySoundWhenSendMessage(boolean playSoundWhenSendMessage) {
		this.playSoundWhenSendMessage = playSoundWhenSendMessage;
	}
	/** 输入消息时，回车键是否发送消息（true: 回车=发送消息， false: 回车=换行）*/
	private boolean getEnterSendMessage() {
		return enterSendMessage;
	}
	/** 输入消息时，回车键是否发送消息（true: 回车=发送消息， false: 回车=换行）*/
	private void setEnterSendMessage(boolean enterSendMessage) {
		this.enterSendMessage = enterSendMessage;
	}
	/** 是否允许在收到新消息时播放震动提示 */
	private boolean getVibrateWhenReceiveMessage() {
		return vibrateWhenReceiveMessage;
	}
	/** 是否允许在收到新消息时播放震动提示 */
	private void setVibrateWhenReceiveMessage(boolean vibrateWhenReceiveMessage) {
		this.vibrateWhenReceiveMessage = vibrateWhenReceiveMessage;
	}
	/** 是否允许在收到新消息时播放声音提示 */
	private boolean getPlaySoundWhenReceiveMessage() {
		return playSoundWhenReceiveMessage;
	}
	/** 是否允许在收到新消息时播放声音提示 */
	private void setPlaySoundWhenReceiveMessage(boolean playSoundWhenReceiveMessage) {
		this.playSoundWhenReceiveMessage = playSoundWhenReceiveMessage;
	}
	/** 显示消息时，使用多大字体 */
	private TextSize getTextSize() {
		return textSize;
	}
	/** 显示消息时，使用多大字体 */
	private void setTextSize(TextSize textSize) {
		this.textSize = textSize;
	}
	/** 来电时，是否弹出提示框，告诉用户是谁在打电话 */
	private boolean getAlertIncomingCall() {
		return alertIncomingCall;
	}
	/** 来电时，是否弹出提示框，告诉用户是谁在打电话 */
	private void setAlertIncomingCall(boolean alertIncomingCall) {
		this.alertIncomingCall = alertIncomingCall;
	}
	
	/** 是否需要弹出“来电”提示 */
	private boolean shouldAlertIncomingCall() {
		// True only when both flags are set.
		return alertIncomingCallEvenInPhone && alertIncomingCall;
	}
	
	/** 来电时，是否弹出提示框，即使电话已经放到耳边了 */
	private void setAlertIncomingCallEvenInPhone(boolean alertIncomingCallEvenInPhone) {
		this.alertIncomingCallEvenInPhone = alertIncomingCallEvenInPhone;
	}
	/** 接听电话后，是否隐藏提示框 */
	private boolean getHideIncomingCallWhenAnswering() {
		return hideIncomingCallWhenAnswering;
	}
	/** 接听电话后，是否隐藏提示框 */
	private void setHideIncomingCallWhenAnswering(boolean hideIncomingCallWhenAnswering) {
		this.hideIncomingCallWhenAnswering = hideIncomingCallWhenAnswering;
	}
	private void setContext(Context context) {
		this.context = context;
	}
	//////////////////////////////////////////////////////////////////////////////////////
	// 永久保存
	@Override
	public boolean save(SharedPreferences sp, Context context) {
		// Writes every field. A new setting must be added here and in load() under the same key.
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(PLAY_SOUND_WHEN_RECEIVE_MESSAGE, playSoundWhenReceiveMessage);
		editor.putBoolean(PLAY_VIBRATOR_WHEN_RECEIVE_MESSAGE, vibrateWhenReceiveMessage);
		editor.putBoolean(PLAY_SOUND_WHEN_SEND_MESSAGE, playSoundWhenSendMessage);
		editor.putBoolean(ENTER_SEND_MESSAGE, enterSendMessage);
		editor.putBoolean(ALERT_INCOMING_CALL, alertIncomingCall);
		editor.putBoolean(ALERT_INCOMING_CALL_EVEN_IN_PHONE, alertIncomingCallEvenInPhone);
		editor.putBoolean(HIDE_INCOMING_CALL_WHEN_ANSWERING, hideIncomingCallWhenAnswering);
		// Stored as value() rather than ordinal or name, so reordering or renaming the constants
		// keeps saved settings readable.
		editor.putInt(TEXT_SIZE, textSize.value());
		// commit() writes synchronously. Its result is not checked, and the method always returns
		// true.
		editor.commit();
		return true;
	}
	
	// 重新载入
	@Override
	public boolean load(SharedPreferences sp, Context context) {
		// Each default here matches the field initializer, except alertIncomingCall.
		playSoundWhenReceiveMessage = sp.getBoolean(PLAY_SOUND_WHEN_RECEIVE_MESSAGE, true);
		vibrateWhenReceiveMessage = sp.getBoolean(PLAY_VIBRATOR_WHEN_RECEIVE_MESSAGE, true);
		playSoundWhenSendMessage = sp.getBoolean(PLAY_SOUND_WHEN_SEND_MESSAGE, false);
		enterSendMessage = sp.getBoolean(ENTER_SEND_MESSAGE,  false);
		// An absent key yields true, whereas the field is false until load() runs.
		alertIncomingCall = sp.getBoolean(ALERT_INCOMING_CALL, true);
		alertIncomingCallEvenInPhone = sp.getBoolean(ALERT_INCOMING_CALL_EVEN_IN_PHONE, true);
		hideIncomingCallWhenAnswering = sp.getBoolean(HIDE_INCOMING_CALL_WHEN_ANSWERING, false);
		// Passing through valueOf(int) turns any out-of-range stored int into STANDARD.
		textSize = TextSize.valueOf(sp.getInt(TEXT_SIZE, TextSize.STANDARD.value()));
		return true;
	}
	
	@Override
	public boolean isReady(SharedPreferences sp, Context context) {
		// No precondition: always ready.
		return true;
	}
}
