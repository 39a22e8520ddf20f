package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' ready callback (the maps library renders through Play services).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
