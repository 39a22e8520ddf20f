/*
 * Applies markers and camera moves at once instead of drawing or animating them;
 * setMyLocationEnabled ignores its flag, where the real map turns on its location layer.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' map (a renderer): keeps the markers and the camera and writes them as
 * text into the fragment's view.
 */
public class GoogleMap {
    private final TextView view;
    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public void clear() {
        markers.clear();
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        show();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers) {
            text.append("Marker at ").append(format(marker.getPosition())).append('\n');
        }
        if (camera != null) {
            text.append("Camera at ").append(format(camera.target)).append(", zoom ").append(camera.zoom);
        }
        view.setText(text);
    }

    private static String format(LatLng latLng) {
        return latLng.latitude + ", " + latLng.longitude;
    }
}
