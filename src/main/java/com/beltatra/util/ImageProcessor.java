package com.beltatra.util;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

/**
 * Blurs a bitmap on a worker thread (a header background made from an avatar).
 */
public final class ImageProcessor {
    public interface Callback {
        /** Called on the worker thread. */
        void onProcessed(@NonNull Bitmap result);
    }

    private static final int RADIUS = 6;

    private ImageProcessor() {
    }

    public static void process(final Bitmap source, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onProcessed(blur(source));
            }
        }).start();
    }

    /** Box blur, a horizontal then a vertical pass. */
    private static Bitmap blur(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] pass = boxPass(pixels, w, h, 1, w);
        pixels = boxPass(pass, h, w, w, 1);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each pixel with its RADIUS neighbours along one direction: step is the distance of
     * neighbours, lineStep that of lines.
     */
    private static int[] boxPass(int[] in, int length, int lines, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int c = in[line * lineStep + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[line * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
