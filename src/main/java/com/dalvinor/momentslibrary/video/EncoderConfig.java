/*
 * Holds encoder settings: container, bitrates, sample rate, frame rate, buffer size, key-frame
 * interval and channel counts, with defaults that depend on the SDK level. The static block sets
 * the SDK flag when the class loads, before any constructor runs. The constructor then uses that
 * flag to pick the container, video bitrate and sample rate, and the other fields keep their
 * declared values. Each private mutator overwrites one field with a fixed value.
 */
package com.dalvinor.momentslibrary.video;

import android.os.Build;

public final class EncoderConfig {
	private static boolean isSdkAtLeast10 = false;

	static {
		isSdkAtLeast10 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1);
	}

	String containerFormat = null;
	int videoBitrate = 0;
	int audioBitrate = 0;
	int audioSampleRate = 0;
	int frameRate = 28;
	/**
	 * 8 * 125000 gives 1,000,000.
	 */
	int maxBufferSize = 8 * 125000;
	int keyFrameInterval = 12;
	int audioChannelCount = 1;
	/**
	 * useMono sets audioChannelCount, while useSixChannels and getAudioChannels use only this
	 * field.
	 */
	int audioChannelsTarget = 5;

	public EncoderConfig() {
		super();
		this.containerFormat = (isSdkAtLeast10 ? "mp4" : "3gp");
		this.audioBitrate = 96000;
		this.videoBitrate = (isSdkAtLeast10 ? 86018 : 73728);
		this.audioSampleRate = (isSdkAtLeast10 ? 44100 : 8000);
	}

	private String getContainerFormat() {
		return this.containerFormat;
	}

	private void setContainerFormat(String paramString) {
		this.containerFormat = paramString;
	}

	private int getAudioSampleRate() {
		return this.audioSampleRate;
	}

	private void useLowAudioSampleRate() {
		this.audioSampleRate = 8000;
	}

	private void useSixChannels() {
		this.audioChannelsTarget = 6;
	}

	private void resetVideoBitrate() {
		this.videoBitrate = 86018;
	}

	private int getKeyFrameInterval() {
		return this.keyFrameInterval;
	}

	private void resetKeyFrameInterval() {
		this.keyFrameInterval = 12;
	}

	private int getMaxBufferSize() {
		return this.maxBufferSize;
	}

	private void setMaxBufferSize(int paramInt) {
		this.maxBufferSize = paramInt;
	}

	private void useMono() {
		this.audioChannelCount = 1;
	}

	private int getVideoBitrate() {
		return this.videoBitrate;
	}

	private void useHighAudioBitrate() {
		this.audioBitrate = 16384;
	}

	private void useLowFrameRate() {
		this.frameRate = 13;
	}

	private int getAudioChannels() {
		return this.audioChannelsTarget;
	}

	private int getAudioBitrate() {
		return this.audioBitrate;
	}
}
