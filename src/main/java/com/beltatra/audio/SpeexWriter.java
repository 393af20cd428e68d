/*
 * Writes the start of an Ogg Speex file. open deletes any file at the path, opens a stream and
 * writes an 80-byte header built from an OggSpeexFileWriter's settings. A private helper buffers
 * data and flushes at 1000 bytes, and close flushes and closes the stream. output is null whenever
 * no stream is open, so writeData and close then do nothing.
 */
package com.beltatra.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Can be used to write Speex files directly from microphone input.
 */
public final class SpeexWriter {
	protected int sampleRate = 8000;
    OggSpeexFileWriter output = null;

    private int frameCount = 0;

    protected int channels = 1;
    /**
     * vbr is overwritten with true by writeHeader before the header is built.
     */
    protected int bitrate = 1;
    protected boolean vbr = false;

    /**
     * Resets the frame count, forces 8000 Hz and VBR, deletes any existing file, and writes the
     * 80-byte Speex header as the first bytes. On IOException the trace is printed, any opened
     * stream is closed and output is set to null.
     */
    private void writeHeader(String filename) {
    	frameCount = 0;
        sampleRate = 8000;
        vbr = true;
        
        // Now open the output stream
        this.output = new OggSpeexFileWriter(this.frameCount, sampleRate, this.channels, this.bitrate, this.vbr);
        try {
            OggSpeexFileWriter writer = this.output;
            File file = new File(filename);
            file.delete();
            writer.out = new FileOutputStream(file);
            // The header fields are read back from the OggSpeexFileWriter, so they reflect its
            // values, including mode and framesPerPacket set there.
            int rate = writer.sampleRate;
            int mode = writer.mode;
            int nbChannels = writer.channels;
            int vbrFlag = writer.vbr ? 1 : 0;
            int nframes = writer.framesPerPacket;
            // 80 byte Speex header
            byte[] header = new byte[80];
            OggSpeexWriter.putString(header, 0, "Speex   ");
            OggSpeexWriter.putString(header, 8, "speex-1.2rc");
            // Bytes 19 to 27 stay zero, padding the 11-character version text that ends at byte
            // 18.
            System.arraycopy(new byte[9], 0, header, 19, 9);
            OggSpeexWriter.putLeInt(header, 28, 1);
            OggSpeexWriter.putLeInt(header, 32, 80);
            OggSpeexWriter.putLeInt(header, 36, rate);
            OggSpeexWriter.putLeInt(header, 40, mode);
            OggSpeexWriter.putLeInt(header, 44, 4);
            OggSpeexWriter.putLeInt(header, 48, nbChannels);
            OggSpeexWriter.putLeInt(header, 52, -1);
            // The frame size field is 160 shifted by mode: mode 0 gives 160 and mode 1 gives 320.
            OggSpeexWriter.putLeInt(header, 56, 160 << mode);
            OggSpeexWriter.putLeInt(header, 60, vbrFlag);
            OggSpeexWriter.putLeInt(header, 64, nframes);
            OggSpeexWriter.putLeInt(header, 68, 0);
            OggSpeexWriter.putLeInt(header, 72, 20);
            OggSpeexWriter.putLeInt(header, 76, 4);
            // The header goes straight to the stream, bypassing the writer's buffer, so it always
            // precedes buffered data.
            writer.out.write(header);
		} catch (IOException e) {
			e.printStackTrace();
			if (this.output.out != null) {
				try {
					this.output.out.close();
				} catch (IOException ignored) {
				}
			}
			this.output = null;
		}
    }

    private void close() {
        // Flush pending data before closing
        if (this.output != null) {
            try {
                OggSpeexFileWriter writer = this.output;
                writer.flushBuffer();
                writer.out.close();
            } catch (IOException e) {                
                e.printStackTrace();
            }
            this.output = null;
        }
    }
    
    private void writeData(byte[] data, int len) {
		 try {
	            if (this.output != null) {
	                OggSpeexFileWriter writer = this.output;
	                if (len > 0) {
	                    System.arraycopy(data, 0, writer.buffer, writer.bufferLength, len);
	                    writer.bufferLength += len;
	                    // Flushing at 1000 bytes keeps the buffer from filling between writes; the
	                    // caller must keep len within its free space.
	                    if (writer.bufferLength >= 1000) {
	                        writer.flushBuffer();
	                    }
	                }
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	}

    /**
     * Only the sample rate is reset; frameCount and vbr are set when the header is written.
     */
    public void reset() {
        this.sampleRate = 8000;
    }

    public void open(String filename) {
        this.writeHeader(filename);
    }
}
