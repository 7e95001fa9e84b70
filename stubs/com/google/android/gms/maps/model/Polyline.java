// Stand-in for the Google Maps Android API (play-services-maps, not a dependency here): the app
// only declares a field of this type (LocationDashboard) and never draws a line.
package com.google.android.gms.maps.model;

public final class Polyline {
}
