// Stand-in for the Google Maps Android API (play-services-maps, not a dependency here): a marker
// icon, which the text map does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
