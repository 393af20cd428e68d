package com.beltatra.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's bitmap helpers; the shared ones (scale, tint, crop, EXIF rotation) come from the
 * moments library's BitmapUtil.
 */
public final class BitmapUtil extends com.dalvinor.momentslibrary.utils.BitmapUtil {
    /** Decoded images are sampled down until both sides fit this size. */
    private static final int MAX_DECODE_SIDE = 1920;

    private BitmapUtil() {
    }

    /**
     * Scales to width x height; a radius above 0 rounds the corners, 0 or less leaves them square.
     */
    public static Bitmap makeRoundedBitmap(Bitmap bitmap, int width, int height, int radius) {
        if (radius > 0) {
            return makeRoundedCorner(bitmap, width, height, radius);
        }
        return scaleBitmap(bitmap, width, height);
    }

    /**
     * A width x height bitmap filled with the colour, the text centred on it in white.
     */
    public static Bitmap createTextBitmap(String text, int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        if (text != null && text.length() > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(height * 0.4f);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(text, width / 2f, height / 2f - (fm.ascent + fm.descent) / 2, paint);
        }
        return bitmap;
    }

    /**
     * Decodes an image file, sampled down by powers of two until both sides fit 1920 px.
     * Null when the file is no image.
     */
    public static Bitmap decodeScaledFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / sample > MAX_DECODE_SIDE || options.outHeight / sample > MAX_DECODE_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The shorter side of an image file, 0 when it can't be read.
     */
    public static int getMinDimension(String path) {
        BitmapFactory.Options options = getBitmapBounds(path);
        if (options == null) {
            return 0;
        }
        return Math.min(options.outWidth, options.outHeight);
    }

    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    /**
     * A 100 x 100 thumbnail of the centre square.
     */
    public static Bitmap toThumbnail100(Bitmap bitmap) {
        return centerCropScale(bitmap, 100, 100);
    }

    /**
     * PNG bytes in Base64 (no line breaks).
     */
    public static String encodeToString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes the cache file if it holds an image; otherwise downloads url into it first.
     * Null when neither gives an image.
     */
    public static Bitmap loadOrDownloadBitmap(String url, File cacheFile) {
        if (cacheFile.exists()) {
            Bitmap cached = decodeScaledFile(cacheFile.getPath());
            if (cached != null) {
                return cached;
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(cacheFile);
            try {
                AppStorage.copyStreamOrThrow(in, out);
            } finally {
                out.close();
                in.close();
            }
            return decodeScaledFile(cacheFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            cacheFile.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
