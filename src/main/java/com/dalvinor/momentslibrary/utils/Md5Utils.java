/*
 * Computes MD5 digests as 32-character lowercase hex, for strings from their UTF-8 bytes and for
 * files read in 1 KB chunks. Errors are printed and the methods return null instead of a digest.
 */
package com.dalvinor.momentslibrary.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    private static final char[] HEX_DIGITS = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    public static String md5(String message) {
        // A null message gives an empty string, not a digest.
        if (message == null) {
            return "";
        }
        MessageDigest md;
        byte[] bytes = new byte[0];

        try {
            md = MessageDigest.getInstance("MD5");
            byte[] tempByte = message.getBytes("UTF-8");
            bytes = md.digest(tempByte);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int temp = b & 0xff;
            // Pads bytes below 0x10: 0x0a becomes "0a", where toHexString alone would give "a".
            if (temp < 0x10) {
                builder.append("0");
            }
            builder.append(Integer.toHexString(temp));
        }

        return builder.toString().toLowerCase();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Appends the high nibble, then the low one: byte 0xAB gives 'A' then 'B', which
            // become "ab" after lowercasing.
            builder.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]).append(HEX_DIGITS[bytes[i] & 0xf]);
        }
        return builder.toString().toLowerCase();
    }

    public static String md5File(String fileName) {
        InputStream fis;

        try {
            fis = new FileInputStream(fileName);
            try {
                // The stream is closed even when md5Stream returns null. Errors from opening or
                // closing print "error" and return null.
                return md5Stream(fis);
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            System.out.println("error");
            return null;
        }
    }

    private static String md5Stream(InputStream fis) {
        byte[] buffer = new byte[1024];
        int numRead;
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");

            // Reads until read returns -1 at end of stream; only the bytes actually read are
            // passed to the digest.
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            } while(numRead > 0);

            byte[] source = digest.digest();

            StringBuilder builder = new StringBuilder(source.length * 2);
            for (int i = 0; i < source.length; i++) {
                builder.append(HEX_DIGITS[(source[i] & 0xf0) >>> 4]).append(HEX_DIGITS[source[i] & 0xf]);
            }

            return builder.toString().toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
