/*
 * Plays a short sound from raw resources for each app event, adding or substituting vibration
 * according to the message settings and the current volume. Each play call builds a new SoundPool
 * and stores it in a map keyed by event, releasing the previous pool for that event. It then
 * starts loading the event's resource and plays it from the load-complete callback. One shared
 * instance is exposed through getInstance.
 */
package com.beltatra.session;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;

import java.util.HashMap;

/** 铃声、语音提示管理器 （单件）
 * 
 * 单件
 *
 */
public final class SoundAlert {
	
	/** 需要播放声音的事件 
	 * 
	 * 在 play() 中使用
	 *
	 */
	public enum SoundEvent {
		/** 收到消息 */ MESSAGE_RECEIVED,
		/** 发出消息 */ MESSAGE_SENT,
		/** 收到新消息 */ MESSAGE_NEW,
		/** 语音播放完毕 */ VOICE_PLAY_END,
		/** 语音过长 */ VOICE_TOO_LONG,
		/** 识别二维码*/  FOUND_QR_CODE,
		/** 来电*/  CALL
	}
	
	/**
	 * Points an Activity's hardware volume keys at the notification stream; any other context is
	 * left unchanged.
	 */
	public static void setVolumeStream(Context context){
		if(context instanceof Activity){
			((Activity)context).setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		}
	}
	
	/** 播放声音
	 * 
	 * @param context 上下文（用来获取资源）
	 * @param soundEvent 需要播放提示音的事件
	 */
	public void play(final Context context, final SoundEvent soundEvent) {
		
		// Set once the new-message path has vibrated, so the low-volume fallback below does not
		// vibrate a second time.
		boolean alreadyVibrated = false;
		
		// Only MESSAGE_NEW reads the receive settings: both off returns silently, vibration on
		// gives a 600 ms buzz, and sound off returns right after that buzz.
		if (soundEvent == SoundEvent.MESSAGE_NEW) {
			context.getApplicationContext();
			if (IMClientApplication.getAppSettings().playSoundWhenReceiveMessage == false && IMClientApplication.getAppSettings().vibrateWhenReceiveMessage == false)
				return;
			
			if (IMClientApplication.getAppSettings().vibrateWhenReceiveMessage)
			{
				vibrate(context, true);
				alreadyVibrated = true;
			}
			if (IMClientApplication.getAppSettings().playSoundWhenReceiveMessage == false)
				return;
		}
		
		// 获取音频流（此设置仅对 Activity 起作用，对其他情形可忽略）
		final int streamType;
		// An Activity supplies its volume-control stream; any other context plays on the music
		// stream.
		if (context instanceof Activity) {
			streamType = ((Activity)context).getVolumeControlStream();
		} else {
			streamType = AudioManager.STREAM_MUSIC;
		}
		
		final boolean soundAllowed = !alreadyVibrated;
		
		// Allows up to 10 simultaneous streams.
		SoundPool soundPool = new SoundPool(10, streamType, 0);
		// Only the newest pool of each event is kept; the previous pool of that event is released.
		LoadedSound current = new LoadedSound();
		current.soundPool = soundPool;
		LoadedSound previous;
		// The map is locked only for the swap, so concurrent calls for the same event each release
		// only the pool they displaced.
		synchronized (loadedSounds) {
			previous = loadedSounds.put(soundEvent, current);
		}
		if (previous != null) {
			previous.soundPool.release();
		}
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				LoadedSound snd = new LoadedSound();
				// streamId holds the loaded sample id, which is what SoundPool.play takes.
				snd.streamId = sampleId;
				snd.soundPool = soundPool;
				
				// This affects the Activity's stream for later calls only; the streamType checked
				// here was captured before this call.
				setVolumeStream(context);
				
				// 检查当前音量
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				int volume = 0;
				try {
					// A failing volume query leaves volume at 0, which counts as silent.
					volume = audioManager.getStreamVolume(streamType);
				} catch (Exception ex) {
				}
				// 音量为 0，或者是静音模式，则使用震动模式替代提示
				if (volume <= 1 && soundAllowed) {
					vibrate(context, soundEvent == SoundEvent.MESSAGE_NEW);
				}
				
				// 播放
				snd.soundPool.play(snd.streamId, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		});
		
		switch (soundEvent) {
		case MESSAGE_RECEIVED:
			// 收到消息.wav
			soundPool.load(context, R.raw.message_received, 1);
			break;
		case MESSAGE_SENT:
			// 发出消息.wav
			soundPool.load(context, R.raw.message_sent, 1);
			break;
		case MESSAGE_NEW:
			// 消息.wav
			soundPool.load(context, R.raw.message_new, 1);
			break;
		case VOICE_PLAY_END:
			// 语音播放结束
			soundPool.load(context, R.raw.voice_play_end, 1);
			break;
		case VOICE_TOO_LONG:
			// 语音过长无效
			soundPool.load(context, R.raw.voice_too_long, 1);
			break;
		case FOUND_QR_CODE:
			// 识别到二维码
			soundPool.load(context, R.raw.found_qrcode, 1);
			break;
		case CALL:
			// 来电铃声
			soundPool.load(context, R.raw.phone_ring_call, 1);
			break;
			
		}
	}
	/** 使用静态变量实现单件模式 */
	private static SoundAlert instance = new SoundAlert();
	/** 返回单件 */
	public static SoundAlert getInstance() {
		return instance;
	}
	
	/**
	 * Newest pool per event, with 10 as the initial capacity.
	 */
	private HashMap<SoundEvent, LoadedSound> loadedSounds = new HashMap<SoundEvent, SoundAlert.LoadedSound>(10);
	final class LoadedSound {
		public int streamId;
		public SoundPool soundPool;
	}
	
	private SoundAlert() {
		
	}
	
	/**
	 * enableSound true gives a 600 ms vibration, false a 200 ms one.
	 */
	private static void vibrate(Context context, boolean enableSound) {
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		if (enableSound) {
			vibrator.vibrate(600);
		} else {
			vibrator.vibrate(200);
		}
	}
}
