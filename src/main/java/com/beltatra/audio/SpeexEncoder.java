package com.beltatra.audio;

import com.gauss.speex.encode.Speex;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Encodes 16-bit PCM frames with Speex and writes the packets to a file.
 */
public final class SpeexEncoder implements Runnable {
	/**
	 * The listener for notification about events in the encoder.
	 * 
	 * @see EncodeCallback
	 */
	EncodeCallback listener;
	private String outputPath;
	private volatile boolean recording;

	private final Object lock = new Object();

	/**
	 * The speex encoder object.
	 */
	private Speex encoder = new Speex();
	private byte[] encodedBuffer;

	/**
	 * Sets the size of each frame's sample array and of encodedBuffer, read when they are created.
	 * Frames use 160 samples, so it must stay at least 160.
	 */
	public static int bufferSize = 1024;

	/**
	 * A frame of PCM samples waiting to be encoded.
	 */
	final class PcmFrame {
		short[] samples;
		int sampleCount;

		{
			samples = new short[bufferSize];
		}

		private int fillFullFrame() {
			sampleCount = 160;
			return sampleCount;
		}

	}

	/**
	 * Instantiates a new speex encoder.
	 * 
	 * @param outputPath
	 *            the output path
	 */
	public SpeexEncoder(String outputPath) {
		encoder.init();
		encodedBuffer = new byte[bufferSize];

		queue = Collections.synchronizedList(new LinkedList<PcmFrame>());

		this.outputPath = outputPath;

	}

	/**
	 * Start the encoder
	 */
	@Override
	public final void run() {
		final SpeexFileOutput output = new SpeexFileOutput(outputPath);
		boolean writeFailed = false;
		// Runs until the queue is empty and recording is false. setRecording(true) must come
		// before the thread starts, or it may finish at once. setRecording(false) still drains the
		// queued frames first.
		while (queue.size() != 0 || isRecording()) {
			if (queue.size() > 0) {
				int encoded = 0;
				// The shared lock keeps removal and encoding apart from enqueue's adds.
				synchronized (lock) {
					final PcmFrame inputframe = queue.remove(0);
					encoded = encoder.encode(inputframe.samples, 0,
							encodedBuffer, inputframe.sampleCount);

				}
				if (encoded > 0) {
					WriterHolder holder = output.holder;
					try {
						// With no writer the packet is dropped. A write error is printed, and
						// later packets are dropped.
						if (!writeFailed && holder.writer != null) {
							holder.writer.writePacket(encodedBuffer, encoded);
						}
					} catch (IOException ioEx) {
						ioEx.printStackTrace();
						writeFailed = true;
					}
				}
			} else {
				try {
					// An interrupt here is only printed; it does not end the loop.
					Thread.sleep(10);
				} catch (InterruptedException iEx) {
					iEx.printStackTrace();
				}
			}
		}
		WriterHolder holder = output.holder;
		if (holder.writer != null) {
			try {
				holder.writer.close();
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
			holder.writer = null;
		}
		// Called on this encoder thread, even when no writer was present, but not after a write error.
		if (listener != null && !writeFailed) {
			listener.onComplete();
		}
	}

	/**
	 * The queue that sits between the software feeding in frames and the actual
	 * encoding. Used to prevent bulk encoding inside the record routine.
	 */
	List<PcmFrame> queue = null;

	/**
	 * Splits the samples into frames of 160 samples and queues them for
	 * encoding.
	 * 
	 * @param inputsamples
	 *            the recorded samples
	 * @param size
	 *            the number of valid samples
	 */
	public final void enqueue(final short[] inputsamples, final int size) {
		// Example: size 400 queues two frames, and the last 80 samples are lost.
		for (int i = 0; i < size / 160; i++) { // samples after the last full frame are dropped
			final PcmFrame frame = new PcmFrame();
			frame.sampleCount = 160;
			System.arraycopy(inputsamples, i * 160, frame.samples, 0, 160);
			synchronized (lock) {
				queue.add(frame);
			}
		}
	}

	/**
	 * Sets the recording flag. While false, the encoder finishes once the
	 * queue is empty.
	 * 
	 * @param recording
	 *            whether more frames are expected
	 */
	public final void setRecording(boolean recording) {
		synchronized (lock) {
			this.recording = recording;
		}
	}

	/**
	 * Gets whether more frames are expected.
	 * 
	 * @return true while recording.
	 */
	private boolean isRecording() {
		synchronized (lock) {
			return recording;
		}
	}

	/**
	 * Gets the listener.
	 * 
	 * @return the listener.
	 */
	private EncodeCallback getListener() {
		return listener;
	}

	/**
	 * Sets the listener.
	 * 
	 * @param listener
	 *            the listener to set.
	 */
	private void setListener(EncodeCallback listener) {
		this.listener = listener;
	}

	public interface EncodeCallback {
		void onComplete();
	}
}
