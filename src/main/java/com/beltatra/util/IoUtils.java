package com.beltatra.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Stream helpers.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /**
     * Writes the GZIP-decompressed bytes of in to out.
     */
    public static void decompress(InputStream in, OutputStream out) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(in);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            gzip.close();
        }
    }

    /**
     * Closes c when it is not null; an error on closing is printed, not thrown.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
