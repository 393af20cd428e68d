// Stand-in for the Baidu map projection (not served by any registry): converts view pixels to
// coordinates around the map centre with the Web Mercator scale of 256 * 2^zoom pixels per world.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {

    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        MapStatus status = map.getMapStatus();
        double world = 256 * Math.pow(2, status.zoom);
        double sin = Math.sin(Math.toRadians(status.target.latitude));
        double x = (status.target.longitude + 180) / 360 * world + (point.x - status.targetScreen.x);
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world + (point.y - status.targetScreen.y);
        double longitude = x / world * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y / world)));
        return new LatLng(latitude, longitude);
    }
}
