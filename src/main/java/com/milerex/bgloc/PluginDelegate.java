package com.milerex.bgloc;

import com.milerex.bgloc.data.BackgroundActivity;
import com.milerex.bgloc.data.BackgroundLocation;

/**
 * What the screen hears from BackgroundGeolocationFacade, always on the main thread.
 */
public interface PluginDelegate {
    void onLocationChanged(BackgroundLocation location);

    void onActivityWakeUp();

    void onActivityChanged(BackgroundActivity activity);

    void onStationaryChanged(BackgroundLocation location);

    void onError(PluginException error);

    void onRunningBookingCanceled(int bookingId, String pnr);

    void onHttpAuthorization();

    void onAuthorizationChanged(int status);

    void onAbortRequested();

    /** 1 when the location service is started, 0 when it is stopped. */
    void onServiceStatusChanged(int status);
}
