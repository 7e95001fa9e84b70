package com.milerex.bgloc;

/**
 * Settings of the location engine. Nothing in the app configures the engine, so the defaults
 * apply: no debug toasts or tones, a fix asked for every second, no distance filter.
 */
public class Config {
    private boolean debugging = false;
    private long interval = 1000;
    private float distanceFilter = 0;

    public static Config getDefault() {
        return new Config();
    }

    public boolean isDebugging() {
        return debugging;
    }

    /** Milliseconds between the fixes asked of LocationManager. */
    public long getInterval() {
        return interval;
    }

    /** Metres a fix must move from the last one to be delivered. */
    public float getDistanceFilter() {
        return distanceFilter;
    }

    @Override
    public String toString() {
        return "Config[debugging=" + debugging + " interval=" + interval + " distanceFilter=" + distanceFilter + "]";
    }
}
