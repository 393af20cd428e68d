package com.beltatra.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * <p>
 * Writes a Speex header and encoded Speex packets to a file.
 * </p>
 * 
 */
public final class OggSpeexFileWriter extends OggSpeexWriter {

	int sampleRate;
	int mode;
	int channels;
	int framesPerPacket;
	boolean vbr;

	private int serialNumber = 0;

	int bufferLength;
	byte[] buffer;

	OutputStream out;

	private long granulePosition;
	private int pageNumber;
	private byte[] pageBuffer;
	private int headerFlags;
	private int packetsInPage;
	public static final int PACKETS_PER_OGG_PAGE = 250;

	public OggSpeexFileWriter() {
		// serialNumber is always 0 at this point, so every writer draws a new random serial.
		if (serialNumber == 0)
			serialNumber = new Random().nextInt();
		// Packets collect here and go to out once 1000 bytes are reached. Up to 999 bytes may be
		// pending, so one packet must be at most 101 bytes to fit in 1100.
		buffer = new byte[1100];
		bufferLength = 0;
	}

	/**
	 * Constructs a new writer.
	 * 
	 * @param mode
	 *            speex compression mode (0=NB, 1=WB, 2= UWB)
	 * @param sampleRate
	 *            frequency
	 * @param channels
	 *            number of channels
	 * @param framesPerPacket
	 *            number of frames per packet
	 * @param vbr
	 *            VBR mode on/off
	 */
	public OggSpeexFileWriter(int mode, int sampleRate, int channels,
			int framesPerPacket, boolean vbr) {
		this();
		this.mode = mode;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.framesPerPacket = framesPerPacket;
		this.vbr = vbr;
	}

	/**
	 * Sets various parameters of the audio file.
	 * 
	 * @param mode
	 *            speex compression mode (0=NB, 1=WB, 2= UWB)
	 * @param sampleRate
	 *            frequency
	 * @param channels
	 *            number of channels
	 * @param framesPerPacket
	 *            number of frames per packet
	 * @param vbr
	 *            VBR mode on/off
	 */
	private void setParams(int mode, int sampleRate, int channels,
			int framesPerPacket, boolean vbr) {
		this.mode = mode;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.framesPerPacket = framesPerPacket;
		this.vbr = vbr;
	}

	/**
	 * @param serialNumber
	 *            the serial number to set
	 */
	private void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public final void close() throws IOException {
		// Writes any buffered tail below 1000 bytes before closing. out must have been set by
		// open.
		try {
			flushBuffer();
		} finally {
			out.close();
		}
	}

	@Override
	public final void open(File file) throws IOException {
		file.delete();
		this.out = new FileOutputStream(file);
	}

	@Override
	public final void open(String filename) throws IOException {
		File file = new File(filename);
		file.delete();
		this.out = new FileOutputStream(file);
	}

	/**
	 * Write a packet
	 * 
	 * @param data
	 *            the encoded packet data
	 * @param len
	 *            the number of valid bytes held in 'data'.
	 * @throws IOException
	 */
	@Override
	public final void writePacket(byte[] data, int len) throws IOException {
		if (len <= 0)
			return;
		// Packets are appended back to back with no Ogg page or length framing, so a reader must
		// already know the packet size.
		System.arraycopy(data, 0, buffer, bufferLength, len);
		bufferLength += len;
		if (bufferLength >= 1000)
			flushBuffer();

	}

	final void flushBuffer() throws IOException {
		out.write(buffer, 0, bufferLength);
		bufferLength = 0;
	}

	@Override
	public final void writeHeader() throws IOException {

		int sR = sampleRate;
		int m = mode;
		int c = channels;
		int vB = vbr ? 1 : 0;
		int fP = framesPerPacket;
		// Same 80-byte layout as buildSpeexHeader: the 8-byte magic, version text zero-padded to
		// offset 28 (8 + 20), then thirteen 4-byte fields.
		byte[] sHe = new byte[80];

		// write speex header
		int p = 0;
		putString(sHe, p, "Speex   ");
		p += 8;
		putString(sHe, 8, "speex-1.2rc");
		p += 20;
		putLeInt(sHe, p, 1);
		p += 4; // header version
		putLeInt(sHe, p, 80);
		p += 4; // header size 80 bytes
		putLeInt(sHe, p, sR);
		p += 4; // rate
		putLeInt(sHe, p, m);
		p += 4; // mode (0=NB, 1=WB, 2=UWB)
		putLeInt(sHe, p, 4);
		p += 4; // version ID
		putLeInt(sHe, p, c);
		p += 4; // number of channels
		putLeInt(sHe, p, -1);
		p += 4; // bitrate
		putLeInt(sHe, p, 160 << m);
		p += 4; // frame size (NB=160, WB=320, UWB=640)
		putLeInt(sHe, p, vB);
		p += 4; // vbr
		putLeInt(sHe, p, fP);
		p += 4; // frames per packet
		putLeInt(sHe, p, 0);
		p += 4; // extra headers
		putLeInt(sHe, p, 20);
		p += 4; // reserved1
		putLeInt(sHe, p, 4);
		p += 4; // reserved2
		// This bypasses the packet buffer, so call it right after open and before writePacket to
		// keep the header first in the file.
		out.write(sHe);
	}
}
