package com.beltatra.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.gauss.speex.encode.Speex;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;

/**
 * <p>
 * Plays back a Speex file through an AudioTrack.
 * <p>
 * 
 */
public final class SpeexPlayer {
	/** Stream type for using the earpiece on the handset * */
	public static final int STREAM_TYPE_EARPIECE = 0;
	/** Stream type for using the speakers on the handset * */
	public static final int STREAM_TYPE_PHONE = AudioManager.STREAM_MUSIC;

	/** The listener for notifications * */
	PlaybackListener listener;

	/** The line used for media playback * */
	private AudioTrack audioTrack;
	/** The file needed for decoding * */
	private File file;
	/** The speex decoder * */
	protected Speex decoder;
	protected boolean playing = false;
	/** Indicates whether a stop has been requested * */
	volatile boolean stopRequested = false;
	/** Indicates whether the stream type has been changed * */
	boolean formatChanged = false;
	/** Object to be used as a lock * */
	final Object lock = new Object();
	/** Indicates whether the end of the stream has been reached * */
	boolean reachedEnd = false;

	/** The audio stream type. **/
	int streamType;

	/**
	 * Constructor needs to accept a file for playback and an initial stream
	 * type, which can be changed later.
	 * 
	 * @param file
	 *            the file used for playback.
	 * @param streamType
	 *            the stream type identifier.
	 */
	public SpeexPlayer(File file, int streamType) {
		this.streamType = streamType;
		this.file = file;
	}

	private PlaybackListener getListener() {
		return listener;
	}

	private void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the audio stream type.
	 * 
	 * @param streamType
	 *            the stream type identifier.
	 */
	public final void setStreamType(int streamType) {
		if (this.streamType == streamType)
			return;
		synchronized (lock) {
			this.streamType = streamType;
			formatChanged = true;
			stopRequested = false;
		}
	}

	private void createAudioTrack() throws Exception {
		// getMinBufferSize returns a negative error code on failure. Multiplying by 5 keeps it
		// negative, so the check below still catches it.
		int minBufferSize = 5 * AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		if (minBufferSize < 0)
			throw new Exception("Failed to get minimum buffer size: "
					+ Integer.toString(minBufferSize));

		// Always 8000 Hz mono 16-bit, whatever rate the file header holds.
		audioTrack = new AudioTrack(streamType, 8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
				AudioTrack.MODE_STREAM);

		audioTrack.setStereoVolume(1.0f, 1.0f);
		
		// Sets linear gain on the track mixer
		if(Build.VERSION.SDK_INT >= 21){
			audioTrack.setVolume(1.0f);
		}
	}

	/**
	 * Stops current playback.
	 */
	public final synchronized void stop() {
		stopRequested = true;
	}

	private synchronized boolean isStopRequested() {
		return stopRequested;
	}

	/**
	 * Starts playback of the current file
	 */
	public final void play() throws Exception {
		// 160 samples at 8000 Hz is one 20 ms frame.
		byte[] encoded = new byte[160];
		short[] lin = new short[160];
		int nRead;

		decoder = new Speex();

		decoder.init();

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			raf.readFully(encoded, 0, 80);
			// creates the audio track when the file starts with a Speex header
			if (!checkSpeexHeader(encoded))
				return;

			long starttime = System.currentTimeMillis();
			audioTrack.play();
			// bytes read plus samples decoded so far; upper bound for seeking
			int position = 0;
			// Thread.interrupted clears the flag. An interrupt ends playback with reachedEnd
			// false, so the listener gets false.
			while (!Thread.interrupted()) {

				while (isStopRequested()) {
					audioTrack.stop();
					Thread.sleep(100);
					// Shifting starttime by each pause keeps paused time out of the elapsed time
					// used for seeking. Playback resumes only through setStreamType, which clears
					// stopRequested and sets formatChanged.
					starttime += 100;
				}

				synchronized (lock) {
					if (formatChanged) {
						audioTrack.stop();
						audioTrack.release();

						createAudioTrack();

						// Move to the same part of the stream, aligned to
						// 20 byte packets
						long elapsed = System.currentTimeMillis() - starttime - 500;
						// One 20-byte packet per 20 ms makes one byte per millisecond. Example:
						// 1734 ms less 500 is 1234, rounded down to 1220, so the seek goes to 80 +
						// 1220, about half a second back.
						long currentposition = elapsed / 20 * 20;
						// Clamped to position and then to 0, so the seek never passes data already
						// read or lands before the first packet.
						currentposition = currentposition <= position ? currentposition
								: position;
						currentposition = currentposition < 0 ? 0
								: currentposition;
						raf.seek(80 + currentposition); // Seek to reposition in
														// file
						starttime = System.currentTimeMillis() - elapsed;
						audioTrack.play();
						formatChanged = false;
					}
				}

				raf.readFully(encoded, 0, 20); // 20 = packet size
				position += 20;

				// decoded samples are written to the audio track
				if ((nRead = decoder.decode(encoded, lin, 20)) > 0) {

					audioTrack.write(lin, 0, nRead);
					position += nRead;
				}
			}
		} catch (final EOFException eofEx) {
			reachedEnd = true;
		} finally {
			if (audioTrack != null) {
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			}
			if (raf != null)
				raf.close();
			// The finish reaches the listener through handler, on the thread that constructed this
			// player, not on the playback thread.
			Message m = new Message();
			m.what = 1;
			handler.sendMessage(m);
		}
	}

	private boolean checkSpeexHeader(final byte[] packet) throws Exception {
		final String head = new String(packet, 0, 8);

		// Check if the initial packet is Speex
		if (!"Speex   ".equals(head)) {
			return false;
		}
		createAudioTrack();
		return true;
	}

	/**
	 * Little Endian format integer from buffer position p.
	 * 
	 * @param buffer
	 *            the source buffer
	 * @param p
	 *            the position of the first byte
	 * @return the integer read
	 */
	private static int readLeInt(byte[] buffer, int p) {
		// The top byte needs no mask, because shifting it left by 24 drops its sign-extension
		// bits.
		return (buffer[p] & 0xff)
				| ((buffer[p + 1] & 0xff) << 8)
				| ((buffer[p + 2] & 0xff) << 16)
				| ((int) (buffer[p + 3]) << 24);
	}

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public final boolean handleMessage(Message msg) {
			if(msg.what == 1){
				if (listener != null){
					listener.onFinished(reachedEnd);
				}
			}
			return false;
		}
	});

	/**
	 * The listener interface for receiving playback events.
	 * The class that is interested in being notified when the playback has 
	 * finished implements this interface. 
	 */
	public interface PlaybackListener {
		/**
		 * Called when the playback has finished.
		 * 
		 * @param finishedOK
		 *            false if playback was interrupted.
		 */
		void onFinished(boolean finishedOK);
	}
}
