package com.milerex.bgloc.data;

import android.location.Location;

/**
 * A fix as the location engine hands it on: a copy of the Android fix, the provider that made it,
 * and whether mock locations were on.
 */
public class BackgroundLocation {
    private final Integer locationProvider;
    private final Location location;
    private Boolean mockLocationsEnabled;
    private Float radius;

    public BackgroundLocation(Integer locationProvider, Location location) {
        this.locationProvider = locationProvider;
        this.location = new Location(location);
    }

    public void setMockLocationsEnabled(Boolean mockLocationsEnabled) {
        this.mockLocationsEnabled = mockLocationsEnabled;
    }

    /** The radius of a stationary region, in metres. */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getSpeed() {
        return location.getSpeed();
    }

    public float getBearing() {
        return location.getBearing();
    }

    public long getTime() {
        return location.getTime();
    }

    public double getAltitude() {
        return location.getAltitude();
    }

    public String getProvider() {
        return location.getProvider();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }
}
