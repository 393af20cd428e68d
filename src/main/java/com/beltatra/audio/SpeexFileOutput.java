package com.beltatra.audio;

import java.io.IOException;

/**
 * The Speex file SpeexEncoder writes its packets to: opened and given its header at once
 * (narrowband, 8000 Hz, mono, one frame per packet, VBR). When the file can't be opened, the
 * holder stays empty and packets are dropped.
 */
final class SpeexFileOutput {
    final WriterHolder holder = new WriterHolder();

    SpeexFileOutput(String path) {
        OggSpeexFileWriter writer = new OggSpeexFileWriter(0, 8000, 1, 1, true);
        try {
            writer.open(path);
            try {
                writer.writeHeader();
            } catch (IOException e) {
                writer.close();
                throw e;
            }
            holder.writer = writer;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/**
 * The open writer of a SpeexFileOutput; null once closed.
 */
final class WriterHolder {
    OggSpeexFileWriter writer;
}
