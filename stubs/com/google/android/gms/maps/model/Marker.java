// Stand-in for the Google Maps Android API (play-services-maps, not a dependency here): a marker
// added to the GoogleMap stand-in, which already lists every marker's title and snippet, so there
// is no separate info window to open.
package com.google.android.gms.maps.model;

public final class Marker {

    public void showInfoWindow() {
    }
}
