// Stand-in for the Baidu map marker image (not served by any registry): names a drawable
// resource; nothing decodes it.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
