package com.milerex.bgloc.data;

import com.google.android.gms.location.DetectedActivity;

/**
 * A detected activity (DetectedActivity type and confidence) with the provider that saw it.
 */
public class BackgroundActivity {
    private final Integer locationProvider;
    private final DetectedActivity activity;

    public BackgroundActivity(Integer locationProvider, DetectedActivity activity) {
        this.locationProvider = locationProvider;
        this.activity = activity;
    }

    public int getType() {
        return activity.getType();
    }

    public int getConfidence() {
        return activity.getConfidence();
    }
}
