// Stand-in for Google Maps' UiSettings (the map toolbar only matters to a renderer).
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
