// Stand-in for the Google Maps Android API (play-services-maps, whose map never becomes ready
// without Google Play services): the callback SupportMapFragment.getMapAsync calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
