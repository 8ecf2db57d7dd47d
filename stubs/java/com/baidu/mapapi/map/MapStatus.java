// Stand-in for the Baidu map SDK, written for this project: where the map looks (target, zoom) and,
// for the status of a map, the area its view shows (bound). A Builder leaves unset fields out
// (target null, zoom NaN), so that an update keeps the map's own values for them.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
    // A view that is not laid out yet (size 0) counts as a phone screen of this size.
    static final int DEFAULT_WIDTH = 1080;
    static final int DEFAULT_HEIGHT = 1920;

    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bound;

    private MapStatus(LatLng target, float zoom, LatLngBounds bound) {
        this.target = target;
        this.zoom = zoom;
        this.bound = bound;
    }

    static MapStatus onView(LatLng target, float zoom, int width, int height) {
        if (width <= 0 || height <= 0) {
            width = DEFAULT_WIDTH;
            height = DEFAULT_HEIGHT;
        }
        double degreesPerPixel = 360 / (256 * Math.pow(2, zoom));
        double halfLatitude = height * degreesPerPixel / 2;
        double halfLongitude = width * degreesPerPixel / 2;
        LatLngBounds bound = new LatLngBounds.Builder()
                .include(new LatLng(target.latitude + halfLatitude, target.longitude + halfLongitude))
                .include(new LatLng(target.latitude - halfLatitude, target.longitude - halfLongitude))
                .build();
        return new MapStatus(target, zoom, bound);
    }

    public static class Builder {
        private LatLng target;
        private float zoom = Float.NaN;

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, null);
        }
    }
}
