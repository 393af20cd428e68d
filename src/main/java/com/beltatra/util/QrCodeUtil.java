/*
 * Renders text as a square black-on-white QR code bitmap with zxing. The text is encoded as UTF-8
 * with a quiet zone of one module, and the resulting bit matrix is copied pixel by pixel into an
 * ARGB bitmap.
 */
package com.beltatra.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * QR code images (zxing).
 */
public final class QrCodeUtil {
    private QrCodeUtil() {
    }

    /**
     * A size x size black-on-white QR code of the text; null for empty text or when it can't be
     * encoded.
     */
    public static Bitmap createQrBitmap(String content, int size) {
        if (content == null || content.length() == 0 || size <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A margin of 1 keeps the white border around the code to a single module.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // The pixel array is row-major, so x is the column and y the row. For size 200,
                // the module at x 3, y 1 lands at index 203.
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
