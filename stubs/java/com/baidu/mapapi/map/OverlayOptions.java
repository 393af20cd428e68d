// Stand-in for the Baidu map overlay description (not served by any registry); the map keeps
// overlays and draws none.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
