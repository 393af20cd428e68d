package com.dalvinor.momentslibrary.video;

import android.graphics.Bitmap;

/**
 * Told by VideoFrameCache how turning a video into frames goes, and asked by it whether its view
 * is still shown and for the frame to store.
 */
public interface VideoPlaybackListener {
    void onDecodeStart();

    /**
     * percent runs from 0 to 1 over the frames of the video.
     */
    void onDecoding(float percent);

    void onDecodeStop();

    /**
     * The frames are ready; play() now shows them.
     */
    void onDecodeComplete();

    /**
     * No frame could be taken from the video.
     */
    void onDecodeFailed();

    /**
     * While false, the frames do not advance.
     */
    boolean isActive();

    /**
     * Gives the frame to store for a decoded one (the same bitmap or a replacement).
     */
    Bitmap processFrame(Bitmap frame);
}
