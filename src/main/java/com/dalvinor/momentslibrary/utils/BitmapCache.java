/*
 * Keeps bitmaps in one process-wide cache keyed by an MD5 of the requested size and user id. Up to
 * ten entries are held strongly in an access-ordered map. Adding an eleventh moves the least
 * recently used one into a map of soft references, which the garbage collector may clear.
 */
package com.dalvinor.momentslibrary.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BitmapCache {
    private static BitmapCache instance = new BitmapCache();

    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(5);
    /**
     * Passing true for access order makes every get move its entry to the end, so
     * removeEldestEntry receives the least recently used one.
     */
    public final HashMap<String, Bitmap> lruCache = new LinkedHashMap<String, Bitmap>(5, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            if (size() > 10) {
                softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            }

            return false;
        }
    };

    private BitmapCache() {
    }

    public static BitmapCache getInstance() {
        return instance;
    }

    /**
     * Example: buildKey(100, 200, 7) hashes the string "100_0_200_7"; the second field is always
     * 0.
     */
    public static String buildKey(int maxWidth, int maxHeight, int userId) {
        return Md5Utils.md5(String.format("%d_%d_%d_%d", maxWidth, 0, maxHeight, userId));
    }

    private void put(int maxWidth, int maxHeight, int userid, Bitmap bitmap) {
        String key = BitmapCache.buildKey(maxWidth, maxHeight, userid);
        if (bitmap != null) {
            synchronized (lruCache) {
                lruCache.put(key, bitmap);
            }
        }
    }

    public Bitmap get(int maxWidth, int maxHeight, int userid) {
        Bitmap result = null;
        String key = BitmapCache.buildKey(maxWidth, maxHeight, userid);
        // This lock guards the strong map only; the soft map is a ConcurrentHashMap and is read
        // outside it.
        synchronized (lruCache) {
            result = lruCache.get(key);
            if (result != null) {
                lruCache.remove(key);
                lruCache.put(key, result);
            }
        }
        // A live bitmap in the soft map for this key is returned in place of the strong result; a
        // cleared reference is removed from the map.
        SoftReference<Bitmap> reference = softCache.get(key);
        if (reference != null) {
            Bitmap softResult = reference.get();
            if (softResult != null) {
                return softResult;
            }
            softCache.remove(key);
        }
        return result;
    }
}
