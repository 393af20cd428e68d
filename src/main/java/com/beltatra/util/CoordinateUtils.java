package com.beltatra.util;

import com.baidu.mapapi.model.LatLng;

/**
 * Converts Baidu map coordinates (BD-09) to the ones Google and most maps of China use (GCJ-02).
 */
public final class CoordinateUtils {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private CoordinateUtils() {
    }

    public static LatLng baiduToGoogle(double lat, double lng) {
        double x = lng - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
    }
}
