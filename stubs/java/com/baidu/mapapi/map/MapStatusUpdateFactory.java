// Stand-in for the Baidu map SDK, written for this project: makes map status updates.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status.target, status.zoom);
    }

    // Centres the bounds and takes the largest whole zoom (3 to 21) at which they fit width x height.
    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds, int width, int height) {
        if (width <= 0 || height <= 0) {
            width = MapStatus.DEFAULT_WIDTH;
            height = MapStatus.DEFAULT_HEIGHT;
        }
        LatLng centre = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
                (bounds.northeast.longitude + bounds.southwest.longitude) / 2);
        // The bounds fit while span / degreesPerPixel(zoom) <= pixels, that is 2^zoom <= 360 * pixels / (256 * span).
        double fitLatitude = 360.0 * height / (256 * (bounds.northeast.latitude - bounds.southwest.latitude));
        double fitLongitude = 360.0 * width / (256 * (bounds.northeast.longitude - bounds.southwest.longitude));
        double zoom = Math.floor(Math.log(Math.min(fitLatitude, fitLongitude)) / Math.log(2));
        return new MapStatusUpdate(centre, (float) Math.max(3, Math.min(21, zoom)));
    }
}
