package com.beltatra.audio;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * Abstract base class of OggSpeex Writers
 * </p>
 * 
 */
public abstract class OggSpeexWriter {

	/**
	 * Lays out one Ogg page header at the start of buffer and returns its length, 27 +
	 * segmentTable bytes, with integers little-endian. buffer needs that much room, and segments
	 * at least segmentTable entries.
	 */
	private static int writeOggPageHeader(byte[] buffer, int headerType,
			long pageStart, int streamSerialNumber, int pageNumber,
			int segmentTable, byte[] segments) {
		int p = 0; // write pos
		putString(buffer, p, "OggS"); // write header
		p += 4;
		buffer[p++] = 0; // stream structure version
		buffer[p++] = (byte) headerType;
		buffer[p++] = (byte) (pageStart & 0xff); // granule_pos
		buffer[p++] = (byte) ((pageStart >>> 8) & 0xff);
		buffer[p++] = (byte) ((pageStart >>> 16) & 0xff);
		buffer[p++] = (byte) ((pageStart >>> 24) & 0xff);
		buffer[p++] = (byte) ((pageStart >>> 32) & 0xff);
		buffer[p++] = (byte) ((pageStart >>> 40) & 0xff);
		buffer[p++] = (byte) ((pageStart >>> 48) & 0xff);
		buffer[p++] = (byte) ((pageStart >>> 56) & 0xff);
		putLeInt(buffer, p, streamSerialNumber);
		p += 4; // stream serial number
		putLeInt(buffer, p, pageNumber);
		p += 4; // page number
		putLeInt(buffer, p, 0);
		p += 4; // checksum (nocheck)
		// Stored in one byte, so segmentTable must be 0..255.
		buffer[p++] = (byte) segmentTable; // num segments in page
		System.arraycopy(segments, 0, buffer, p, segmentTable);
		p += segmentTable;
		return p;
	}

	/**
	 * Same layout as writeOggPageHeader, but in a new array sized exactly to the header.
	 */
	private static byte[] buildOggPageHeader(int headerType, long pageStart,
			int streamSerialNumber, int pageNumber, int segmentTable,
			byte[] segments) {
		// 27 fixed bytes: 4 magic, version, type, 8 granule, 4 serial, 4 page number, 4 checksum
		// and the segment count.
		byte[] header = new byte[27 + segmentTable];
		int p = 0; // write pos
		putString(header, p, "OggS"); // write header
		p += 4;
		header[p++] = 0; // stream structure version
		header[p++] = (byte) headerType;
		header[p++] = (byte) (pageStart & 0xff); // granule_pos
		header[p++] = (byte) ((pageStart >>> 8) & 0xff);
		header[p++] = (byte) ((pageStart >>> 16) & 0xff);
		header[p++] = (byte) ((pageStart >>> 24) & 0xff);
		header[p++] = (byte) ((pageStart >>> 32) & 0xff);
		header[p++] = (byte) ((pageStart >>> 40) & 0xff);
		header[p++] = (byte) ((pageStart >>> 48) & 0xff);
		header[p++] = (byte) ((pageStart >>> 56) & 0xff);
		putLeInt(header, p, streamSerialNumber);
		p += 4; // stream serial number
		putLeInt(header, p, pageNumber);
		p += 4; // page number
		putLeInt(header, p, 0);
		p += 4; // checksum (nocheck)
		header[p++] = (byte) segmentTable; // num segments in page
		System.arraycopy(segments, 0, header, p, segmentTable);
		return header;
	}

	/**
	 * Writes the speex header to the buffer.
	 * 
	 * @param buffer
	 *            buffer to write header into.
	 * @param sampleRate
	 *            frequency
	 * @param mode
	 *            speex compression mode (0=NB, 1=WB, 2= UWB)
	 * @param channels
	 *            number of channels
	 * @param vbr
	 *            VBR mode on/off
	 * @param numFrames
	 *            number of frames
	 * @return the number of bytes written
	 */
	private static int writeSpeexHeader(byte[] buffer, int sampleRate,
			int mode, int channels, boolean vbr, int numFrames) {
		// write header packet
		int p = 0;
		putString(buffer, p, "Speex   ");
		p += 8;
		putString(buffer, 8, "speex-1.2rc"); // version string
		p += 11;
		// The version text spans bytes 8..27: 11 characters, then zeros at 17..27. That is why p
		// advances 8 + 11 + 9 = 28.
		System.arraycopy(new byte[11], 0, buffer, 17, 11); // zero padding of
															// the version field
		p += 9;
		// From offset 28 come thirteen 4-byte little-endian fields, ending at 28 + 13 * 4 = 80,
		// the size stored below. buffer needs at least 80 bytes.
		putLeInt(buffer, p, 1);
		p += 4; // header version
		putLeInt(buffer, p, 80);
		p += 4; // header size 80 bytes
		putLeInt(buffer, p, sampleRate);
		p += 4; // rate
		putLeInt(buffer, p, mode);
		p += 4; // mode (0=NB, 1=WB, 2=UWB)
		putLeInt(buffer, p, 4);
		p += 4; // version ID
		putLeInt(buffer, p, channels);
		p += 4; // number of channels
		putLeInt(buffer, p, -1);
		p += 4; // bitrate
		putLeInt(buffer, p, 160 << mode);
		p += 4; // frame size (NB=160, WB=320, UWB=640)
		putLeInt(buffer, p, vbr ? 1 : 0);
		p += 4; // vbr
		putLeInt(buffer, p, numFrames);
		p += 4; // frames per packet
		putLeInt(buffer, p, 0);
		p += 4; // extra headers
		putLeInt(buffer, p, 20);
		p += 4; // reserved1
		putLeInt(buffer, p, 4);
		p += 4; // reserved2
		return p;
	}

	/**
	 * Builds the same 80-byte Speex header as writeSpeexHeader. A new array starts zeroed, so the
	 * version padding is already zero.
	 */
	private static byte[] buildSpeexHeader(int sampleRate, int mode,
			int channels, boolean vbr, int numFrames) {
		// write header packet
		byte[] header = new byte[80];
		int p = 0;
		putString(header, p, "Speex   ");
		p += 8;
		putString(header, 8, "speex-1.2rc"); // version string
		p += 11;
		System.arraycopy(new byte[11], 0, header, 17, 11); // zero padding of
															// the version field
		p += 9;
		putLeInt(header, p, 1);
		p += 4; // header version
		putLeInt(header, p, 80);
		p += 4; // header size 80 bytes
		putLeInt(header, p, sampleRate);
		p += 4; // rate
		putLeInt(header, p, mode);
		p += 4; // mode (0=NB, 1=WB, 2=UWB)
		putLeInt(header, p, 4);
		p += 4; // version ID
		putLeInt(header, p, channels);
		p += 4; // number of channels
		putLeInt(header, p, -1);
		p += 4; // bitrate
		putLeInt(header, p, 160 << mode);
		p += 4; // frame size (NB=160, WB=320, UWB=640)
		putLeInt(header, p, vbr ? 1 : 0);
		p += 4;
		putLeInt(header, p, numFrames);
		p += 4; // frames per packet
		putLeInt(header, p, 0);
		p += 4; // extra headers
		putLeInt(header, p, 20);
		p += 4; // reserved1
		putLeInt(header, p, 4);
		p += 4; // reserved2
		return header;
	}

	/**
	 * Writes a 4-byte length, the string and a 4-byte zero at the start of buffer, 8 + length
	 * bytes in all. The length counts chars, so it matches the bytes written only for single-byte
	 * text such as ASCII.
	 */
	private static int writeLengthPrefixedString(byte[] buffer, String str) {
		// write the string with a prefix of the length written as a LE int
		int strlen = str.length();
		int p = 0;
		putLeInt(buffer, p, strlen);
		p += 4;
		putString(buffer, p, str);
		p += strlen;
		putLeInt(buffer, p, 0);
		p += 4;
		return p;
	}

	private static byte[] buildLengthPrefixedString(String str) {
		// write the string with a prefix of the length written as a LE int
		int strlen = str.length();
		// Example: "abc" takes 4 + 3 + 4 = 11 bytes.
		byte[] comment = new byte[8 + strlen];
		int p = 0;
		putLeInt(comment, p, strlen);
		p += 4;
		putString(comment, p, str);
		p += strlen;
		putLeInt(comment, p, 0);
		p += 4;
		return comment;
	}

	/**
	 * Writes the low byte first. The short is sign-extended to int, but each & 0xff keeps exactly
	 * 8 bits, so (short) -2 goes out as 0xFE, 0xFF.
	 */
	private static void writeLeShort(DataOutput raf, short value)
			throws IOException {
		raf.writeByte(value & 0xff);
		raf.writeByte((value >>> 8) & 0xff);
	}

	private static void writeLeInt(DataOutput raf, int value)
			throws IOException {
		raf.writeByte(value & 0xff);
		raf.writeByte((value >>> 8) & 0xff);
		raf.writeByte((value >>> 16) & 0xff);
		raf.writeByte((value >>> 24) & 0xff);
	}

	private static void writeLeShort(OutputStream raf, short value)
			throws IOException {
		raf.write(value & 0xff);
		raf.write((value >>> 8) & 0xff);
	}

	private static void writeLeInt(OutputStream raf, int value)
			throws IOException {
		raf.write(value & 0xff);
		raf.write((value >>> 8) & 0xff);
		raf.write((value >>> 16) & 0xff);
		raf.write((value >>> 24) & 0xff);
	}

	private static void writeLeLong(OutputStream raf, long value)
			throws IOException {
		raf.write((int) (value & 0xff));
		raf.write((int) (value >>> 8 & 0xff));
		raf.write((int) ((value >>> 16) & 0xff));
		raf.write((int) ((value >>> 24) & 0xff));
		raf.write((int) ((value >>> 32) & 0xff));
		raf.write((int) ((value >>> 40) & 0xff));
		raf.write((int) ((value >>> 48) & 0xff));
		raf.write((int) ((value >>> 56) & 0xff));
	}

	private static void putLeShort(byte[] buffer, int pos, int value) {
		buffer[pos] = (byte) (value & 0xff);
		buffer[pos + 1] = (byte) ((value >>> 8) & 0xff);
	}

	/**
	 * Writes a little-endian integer to the output buffer at position p.
	 * 
	 * @param buffer
	 *            output buffer
	 * @param pos
	 *            position to write in buffer
	 * @param value
	 *            integer to write into buffer.
	 */
	public static void putLeInt(byte[] buffer, int pos, int value) {
		// Fills buffer[pos..pos + 3]; e.g. 80 becomes 0x50, 0, 0, 0.
		buffer[pos] = (byte) (value & 0xff);
		buffer[pos + 1] = (byte) ((value >>> 8) & 0xff);
		buffer[pos + 2] = (byte) ((value >>> 16) & 0xff);
		buffer[pos + 3] = (byte) ((value >>> 24) & 0xff);
	}

	private static void putLeLong(byte[] buffer, int pos, long value) {
		buffer[pos] = (byte) (value & 0xff);
		buffer[pos + 1] = (byte) ((value >>> 8) & 0xff);
		buffer[pos + 2] = (byte) ((value >>> 16) & 0xff);
		buffer[pos + 3] = (byte) ((value >>> 24) & 0xff);
		buffer[pos + 4] = (byte) ((value >>> 32) & 0xff);
		buffer[pos + 5] = (byte) ((value >>> 40) & 0xff);
		buffer[pos + 6] = (byte) ((value >>> 48) & 0xff);
		buffer[pos + 7] = (byte) ((value >>> 56) & 0xff);
	}

	/**
	 * Encodes value in the platform default charset. buffer must hold all of those bytes from pos,
	 * or arraycopy throws IndexOutOfBoundsException.
	 */
	public static void putString(byte[] buffer, int pos, String value) {
		byte[] val = value.getBytes();
		System.arraycopy(val, 0, buffer, pos, val.length);
	}
	
	public abstract void open(File file) throws IOException;

	public abstract void open(String outputPath) throws IOException;

	public abstract void writeHeader() throws IOException;

	public abstract void writePacket(byte[] bytes, int packetSize) throws IOException;

	public abstract void close() throws IOException;
	

}
