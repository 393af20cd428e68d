// Stands in for the native Speex codec wrapper (com.gauss.speex.encode.Speex), handing on to the
// pure-Java Speex of javasound-speex: narrow band, 8000 Hz mono, 160-sample frames, 20-byte packets.
package com.gauss.speex.encode;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

public class Speex {
    private static final int NARROW_BAND = 0;
    private static final int SAMPLE_RATE = 8000;
    // Quality 4 codes a 20 ms frame into 160 bits, the 20-byte packets the voice files hold.
    private static final int QUALITY = 4;

    private SpeexEncoder encoder;
    private SpeexDecoder decoder;

    public void init() {
        encoder = new SpeexEncoder();
        encoder.init(NARROW_BAND, QUALITY, SAMPLE_RATE, 1);
        decoder = new SpeexDecoder();
        decoder.init(NARROW_BAND, SAMPLE_RATE, 1, true);
    }

    /** Encodes one frame of size samples from lin[offset]; returns the number of bytes put in encoded. */
    public int encode(short[] lin, int offset, byte[] encoded, int size) {
        encoder.processData(lin, offset, size);
        return encoder.getProcessedData(encoded, 0);
    }

    /** Decodes a packet of size bytes; returns the number of samples put in lin, 0 for a corrupt packet. */
    public int decode(byte[] encoded, short[] lin, int size) {
        try {
            decoder.processData(encoded, 0, size);
        } catch (StreamCorruptedException e) {
            return 0;
        }
        return decoder.getProcessedData(lin, 0);
    }
}
