/*
 * Wraps a SpeexWriter that is opened on a file path at construction. Private helpers append raw
 * bytes to the writer's output buffer and flush it once 1000 or more bytes have collected. Others
 * flush and close the stream, then clear output so later calls skip their work.
 */
package com.beltatra.audio;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class AudioEncoder {

	private final Object lock = new Object();
	private volatile boolean finished;
	/**
	 * Read as each SampleBuffer is created, so a change affects only buffers made afterwards.
	 */
	public static int chunkSize = 1024;
	private SampleBuffer currentBuffer;
	private List<SampleBuffer> listeners = Collections
			.synchronizedList(new LinkedList<SampleBuffer>());
	SpeexWriter writer;

	private void writeSamples(byte[] data, int len){
		try {
			if (writer.output != null) {
				OggSpeexFileWriter output = writer.output;
				if (len > 0) {
					// The caller must keep len no larger than the space left after bufferLength.
					System.arraycopy(data, 0, output.buffer, output.bufferLength, len);
					output.bufferLength += len;
					if (output.bufferLength >= 1000) {
						output.flushBuffer();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void finish() {
		if (writer.output != null) {
			try {
				OggSpeexFileWriter output = writer.output;
				output.flushBuffer();
				output.out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			writer.output = null;
		}
	}

	private void close() {
		if (writer.output != null) {
			try {
				OggSpeexFileWriter output = writer.output;
				output.flushBuffer();
				output.out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			writer.output = null;
		}
	}

	final class SampleBuffer {
		private int length;
		private byte[] data = new byte[chunkSize];

		private SampleBuffer() {
		}
	}

	public AudioEncoder(String file){
		writer=new SpeexWriter();
		writer.reset();
		writer.open(file);
	}
}
