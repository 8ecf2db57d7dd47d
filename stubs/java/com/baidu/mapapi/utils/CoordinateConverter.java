// Stand-in for the Baidu map SDK, written for this project: turns GPS (WGS-84) positions into the map's
// BD-09, through the app's own GpsUtils so that the math is written once.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

import cn.wellevex.classes.GpsUtils;

public class CoordinateConverter {
    // GPS is the only source the app converts from.
    public enum CoordType {
        GPS
    }

    private LatLng coord;

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public LatLng convert() {
        double[] converted = GpsUtils.gps84_To_bd09(coord.latitude, coord.longitude);
        return new LatLng(converted[0], converted[1]);
    }
}
