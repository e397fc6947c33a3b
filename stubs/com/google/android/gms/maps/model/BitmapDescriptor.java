// Stand-in for Google Maps' BitmapDescriptor: a marker image, which only matters to a renderer.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
