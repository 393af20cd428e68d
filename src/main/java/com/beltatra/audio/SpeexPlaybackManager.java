package com.beltatra.audio;

import java.io.File;

/**
 * Manages playback of Speex files.
 */
public final class SpeexPlaybackManager {
	public String path = null;
	public SpeexPlayer player = null;
	private Thread thread = null;
	private boolean started = false;
	private SpeexPlayer.PlaybackListener listener;

	public int streamType;

	private SpeexPlayer.PlaybackListener getListener() {
		return player.listener;
	}

	public final void setListener(SpeexPlayer.PlaybackListener listener) {
		this.player.listener = listener;
	}

	/**
	 * Instantiates a new speex playback manager.
	 * 
	 * @param path
	 *            the path
	 * @param streamType
	 *            the audio stream type
	 */
	public SpeexPlaybackManager(String path, int streamType) {
		this.streamType = streamType;
		this.path = path;
		System.out.println(this.path);

		try {
			// player stays null if construction throws. setListener and startPlayback need it
			// non-null.
			player = new SpeexPlayer(new File(this.path), streamType);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private String getPath() {
		return path;
	}

	final class PlaybackThread extends Thread {
		@Override
		public final void run() {
			boolean playing = false;
			try {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				if (player != null) {
					playing = true;
					player.play();
				}
			} catch (final Exception e) {
				e.printStackTrace();
				if (!playing && player.listener != null) {
					// This path calls the listener on the playback thread. A normal finish goes
					// through the player's Handler instead.
					player.listener.onFinished(false);
				}
			}
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
		}
	}

	/**
	 * Changes the audio stream type of the player.
	 * 
	 * @param streamType
	 *            the stream type.
	 */
	private void setStreamType(int streamType) {
		if (this.streamType == streamType)
			return;
		this.streamType = streamType;
		if (player != null && player.streamType != streamType) {
			player.setStreamType(streamType);
		}
	}

	/**
	 * Starts a new thread to play in the background
	 */
	public final void startThread() {
		PlaybackThread playerThread = new PlaybackThread();

		// PlaybackThread runs as a plain Runnable on this outer thread, which is the thread play()
		// runs on and the one interrupt reaches. THREAD_PRIORITY_URGENT_AUDIO later replaces
		// priority 10.
		thread = new Thread(playerThread);
		thread.setPriority(10);
		thread.start();
	}

	/**
	 * Interrupts the playback thread. If no thread was started, the listener
	 * is told at once that playback did not finish.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public final void startPlayback(SpeexPlayer.PlaybackListener listener) {
		// Only the first call acts. The interrupt ends the play loop, and the listener then gets
		// false unless the file end was already reached.
		if (started)
			return;
		started = true;
		player.listener = listener;

		if (thread == null) {
			// no playback thread, report an unsuccessful finish
			if (player.listener != null) {
				player.listener.onFinished(false);
			}
		} else {
			thread.interrupt();
		}
	}

	private void stopPlayer() {
		if (player != null)
			player.stop();
	}

}
