// Stand-in for the Google Maps Android API (play-services-maps, whose map never becomes ready
// without Google Play services): keeps the camera and the markers the app sets and shows them as
// text in the fragment's view. No tiles, no location layer, no controls.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Locale;

public final class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();
    private final ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private TextView view;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // There is no location layer to show.
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        show();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        markers.clear();
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        show();
        return new Marker();
    }

    void setView(TextView view) {
        this.view = view;
        show();
    }

    private void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder(String.format(Locale.US, "Map at %.5f, %.5f, zoom %.0f", target.latitude, target.longitude, zoom));
        for (MarkerOptions marker : markers) {
            text.append(String.format(Locale.US, "\n%s (%.5f, %.5f): %s", marker.getTitle(), marker.getPosition().latitude, marker.getPosition().longitude, marker.getSnippet()));
        }
        view.setText(text);
    }
}
