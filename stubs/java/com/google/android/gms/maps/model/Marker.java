package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps marker.
 */
public class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }
}
