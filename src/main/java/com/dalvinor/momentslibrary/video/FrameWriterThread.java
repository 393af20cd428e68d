/*
 * A background thread that takes queued camera frames in order, turns each into an upright I420
 * buffer, crops it to the height of a shared IplImage and passes that image to a FrameRecorder.
 * Producers add frames under the queue's lock, and run polls the queue, sleeping 10 ms whenever it
 * is empty. A frame older than the recorder's current timestamp is dropped rather than recorded.
 * The stop flag ends the loop only once the queue is empty, while the finish flag ends it at the
 * next loop check. Either way, reset then drops the recorder and clears the queue.
 */
package com.dalvinor.momentslibrary.video;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.IplImage;

public final class FrameWriterThread extends Thread {
    /**
     * ArrayDeque is not thread-safe, so adds and removes both lock on this queue; 10 is only the
     * starting capacity and the deque grows past it.
     */
    final Queue<VideoFrame> frameQueue = new ArrayDeque<VideoFrame>(10);
    /**
     * Set by stopAfterDrain and read only when the queue is empty, so frames already queued are
     * still written first.
     */
    AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Set by finish and read at the top of every loop pass, so the loop ends even while frames are
     * still queued.
     */
    AtomicBoolean finishRequested = new AtomicBoolean(false);
    private final OpenCVFrameConverter frameConverter = new OpenCVFrameConverter.ToIplImage();
    private FrameRecorder recorder;
    /**
     * One image is reused for every frame; its height sets how many rotated rows are kept, and its
     * byte buffer is rewritten each time.
     */
    private IplImage image;

    public FrameWriterThread(IplImage pImage, FrameRecorder pRecorder) {
        recorder = pRecorder;
        image = pImage;
    }

    private void enqueue(VideoFrame pFrame) {
        synchronized (frameQueue) {
            frameQueue.add(pFrame);
        }
    }

    @Override
    public final void run() {
        try {
            // The loop also ends at once if the recorder is null, including when null was passed
            // to the constructor.
            while (!finishRequested.get() && recorder != null) {
                if (!frameQueue.isEmpty()) {
                    VideoFrame videoFrame;
                    synchronized (frameQueue) {
                        videoFrame = frameQueue.remove();
                    }
                    // A timestamp equal to the recorder's is accepted and an earlier one is
                    // skipped, so the recorder's timestamp never moves backwards.
                    if (videoFrame.timestamp >= recorder.getTimestamp()) {
                        recorder.setTimestamp(videoFrame.timestamp);
                        byte[] i420RotatedData = null;
                        // Format 0 rotates 90 degrees clockwise: each source column, read from the
                        // bottom row up, becomes an output row, so a 4x2 luma plane comes out in
                        // the order data[4], data[0], data[5], data[1], and so on.
                        if (videoFrame.format == 0) {
                            byte[] data = videoFrame.data;
                            int width = videoFrame.width;
                            int height = videoFrame.height;
                            byte[] yuv = new byte[width * height * 3 / 2];
                            // Rotate the Y luma
                            int i = 0;
                            for (int x = 0; x < width; x++) {
                                for (int y = height - 1; y >= 0; y--) {
                                    yuv[i] = data[y * width + x];
                                    i++;
                                }
                            }
                            // Rotate the U and V color components
                            i = width * height * 3 / 2 - 1;
                            for (int x = width - 1; x > 0; x = x - 2) {
                                for (int y = 0; y < height / 2; y++) {
                                    yuv[i] = data[(width * height) + (y * width) + x];
                                    i--;
                                    yuv[i] = data[(width * height) + (y * width) + (x - 1)];
                                    i--;
                                }
                            }
                            i420RotatedData = yuv;

                        } else {
                            // Transpose the frame, then rotate it by 180 degrees
                            byte[] data = videoFrame.data;
                            int width = videoFrame.width;
                            int height = videoFrame.height;
                            final byte[] yuv = new byte[width * height * 3 / 2];
                            int framesize = width * height;
                            int v, half_height;
                            if (width == 0 && height == 0) {
                                v = 0;
                                half_height = 0;
                            } else {
                                half_height = height >> 1;
                                v = framesize;
                            }
                            int t = 0;
                            // Transposes the luma plane: for a 3x2 frame the output order is
                            // data[0], data[3], data[1], data[4], data[2], data[5].
                            for (int i = 0; i < width; i++) {
                                int x = 0;
                                for (int j = 0; j < height; j++) {
                                    yuv[t++] = data[x + i];
                                    x += width;
                                }
                            }
                            // Chroma is transposed two bytes at a time, walking down the height/2
                            // chroma rows that start at v, so each interleaved pair stays
                            // together.
                            for (int i = 0; i < width; i = i + 2) {
                                int x = v;
                                for (int j = 0; j < half_height; j++) {
                                    yuv[t++] = data[x + i];
                                    yuv[t++] = data[x + i + 1];
                                    x = x + width;
                                }
                            }
                            // Rotates 180 degrees: luma is reversed byte by byte, and chroma is
                            // walked from the end in pairs, each written as x-1 then x, so the
                            // order within a pair is kept.
                            byte[] rotatedData = new byte[width * height * 3 / 2];
                            int i = 0;
                            for (int x = width * height - 1; x >= 0; x--) {
                                rotatedData[i] = yuv[x];
                                i++;
                            }
                            int x = width * height * 3 / 2 - 1;
                            while (x >= width * height) {
                                rotatedData[i] = yuv[x - 1];
                                i++;
                                rotatedData[i] = yuv[x];
                                i++;
                                x = x - 2;
                            }
                            i420RotatedData = rotatedData;
                        }

                        // Both rotation paths swap the axes, so the row width is now the source
                        // height.
                        int width = videoFrame.height;
                        int height = videoFrame.width;
                        // Keeps the top imageHeight luma rows plus imageHeight/2 chroma rows
                        // starting at row `height`, where the chroma plane begins; a 640x480
                        // source gives rows 480 wide, and with imageHeight 480 it keeps chroma
                        // rows 640 to 879, 345600 bytes in all.
                        int imageHeight = image.height();

                        // copy bytes over
                        byte[] croppedYuv = new byte[width * imageHeight * 3 / 2];
                        int i = 0;
                        for (int y = 0; y < imageHeight; y++) {
                            for (int x = 0; x < width; x++) {
                                croppedYuv[i] = i420RotatedData[y * width + x];
                                i++;
                            }
                        }
                        for (int y = height + 0; y < height + imageHeight / 2; y++) {
                            for (int x = 0; x < width; x++) {
                                croppedYuv[i] = i420RotatedData[y * width + x];
                                i++;
                            }
                        }
                        // The buffer must have room for all of croppedYuv, or put throws.
                        image.getByteBuffer().put(croppedYuv);
                        try {
                            // Locking the recorder keeps this call from overlapping other code
                            // that locks the same object.
                            synchronized (recorder) {
                                recorder.record(frameConverter.convert(image));
                            }
                        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (stopRequested.get()) {
                    break;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } finally {
            // Runs however the loop ends, including on an exception.
            reset();
        }
    }

    // Lets the queued frames be written, then waits for the thread to end
    private void stopAfterDrain() {
        // If join is interrupted, the error is printed and this returns before the thread has
        // ended.
        stopRequested.set(true);
        try {
            join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stops without writing the remaining queued frames
    private void finish() {
        // As with stopAfterDrain, an interrupt makes this return without waiting for the thread to
        // end.
        finishRequested.set(true);
        try {
            join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the reference is dropped; the recorder itself is neither stopped nor released here.
     */
    private void reset() {
        recorder = null;
        frameQueue.clear();
    }
}
