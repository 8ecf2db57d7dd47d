// Stand-in for the Baidu map SDK, written for this project: a thing on the map; getOptions exists only in
// the stand-in, so that tests see what it was made from.
package com.baidu.mapapi.map;

public class Overlay {
    private final BaiduMap map;
    private final OverlayOptions options;

    Overlay(BaiduMap map, OverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.overlays.remove(this);
    }

    public OverlayOptions getOptions() {
        return options;
    }
}
