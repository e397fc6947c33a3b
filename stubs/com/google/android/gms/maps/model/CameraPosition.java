// Stand-in for Google Maps' CameraPosition: the camera's zoom level (where it points only matters to a
// renderer).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final float zoom;

    private CameraPosition(float zoom) {
        this.zoom = zoom;
    }

    public static final class Builder {

        private float zoom;

        public Builder target(LatLng target) {
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(zoom);
        }
    }
}
