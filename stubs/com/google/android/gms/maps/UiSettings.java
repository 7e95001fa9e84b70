// Stand-in for the Google Maps Android API (play-services-maps, whose map never becomes ready
// without Google Play services): the text map has no toolbar, buttons, compass or zoom controls,
// so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
