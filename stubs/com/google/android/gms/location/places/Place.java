// Stand-in for Place of the legacy Places API (play-services-places), which no registry serves any
// more: the place the PlacePicker stand-in returns, known by the address the driver typed.
package com.google.android.gms.location.places;

public interface Place {

    CharSequence getAddress();
}
