// Stand-in for the Baidu map SDK, written for this project: a marker on the map, keeping the position,
// icon and extra info its options had when it was added.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final Bundle extraInfo;

    Marker(BaiduMap map, MarkerOptions options) {
        super(map, options);
        position = options.getPosition();
        icon = options.getIcon();
        extraInfo = options.getExtraInfo();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
