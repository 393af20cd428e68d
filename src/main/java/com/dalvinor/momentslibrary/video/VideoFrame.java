/*
 * Holds one camera frame: its bytes, capture timestamp, format code and size. It can be written to
 * a Parcel and read back, but only the timestamp, data length, bytes and label travel that way, so
 * width, height and format come back as zero.
 */
package com.dalvinor.momentslibrary.video;

import android.os.Parcel;
import android.os.Parcelable;

public final class VideoFrame implements Parcelable {
    int width;
    int height;
    byte[] data = null;
    long timestamp = 0;
    String label = null;
    int dataLength = 0;
    /**
     * FrameWriterThread rotates format 0 by 90 degrees and sends any other value down its
     * transpose-and-180 path.
     */
    int format = 0;

    public VideoFrame() {
        super();
        dataLength = 0;
        data = new byte[dataLength];
        timestamp = 0;
        label = null;
    }

    @SuppressWarnings("unused")
    public VideoFrame(byte[] pData, long pTimestamp, int pFormat, int pWidth, int pHeight) {
        super();
        data = pData;
        // A null array is recorded as length 0.
        dataLength = (pData != null) ? pData.length : 0;
        timestamp = pTimestamp;
        format = pFormat;
        width = pWidth;
        height = pHeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    private byte[] getData() {
        return data;
    }

    @SuppressWarnings("unused")
    private long getTimestamp() {
        return timestamp;
    }

    @Override
    public void writeToParcel(Parcel arg0, int arg1) {
        arg0.writeLong(timestamp);
        // The length goes first so the reader can allocate an array of that exact size before
        // readByteArray fills it.
        arg0.writeInt(dataLength);
        arg0.writeByteArray(data);
        arg0.writeString(label);
    }

    public static final Parcelable.Creator<VideoFrame> CREATOR = new Parcelable.Creator<VideoFrame>() {
        public VideoFrame createFromParcel(Parcel in) {
            return new VideoFrame(in);
        }

        public VideoFrame[] newArray(int size) {
            return new VideoFrame[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    private VideoFrame(Parcel in) {
        timestamp = in.readLong();
        dataLength = in.readInt();
        data = new byte[dataLength];
        in.readByteArray(data);
        label = in.readString();
    }

    /**
     * Does the same as the Parcel constructor, but refills this object instead of creating a new
     * one.
     */
    private void readFromParcel(Parcel in)
    {
        this.timestamp = in.readLong();
        this.dataLength = in.readInt();
        this.data = new byte[this.dataLength];
        in.readByteArray(this.data);
        this.label = in.readString();
    }
}
