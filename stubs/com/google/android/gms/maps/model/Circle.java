// Stand-in for Google Maps' Circle: a circle on the stand-in map; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final LatLng center;
    private final double radius;
    private final List<Circle> map;

    public Circle(CircleOptions options, List<Circle> map) {
        center = options.getCenter();
        radius = options.getRadius();
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
