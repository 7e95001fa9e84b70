package com.milerex.bgloc.provider;

import com.milerex.bgloc.Config;

/**
 * A source of fixes run by LocationService: created, configured and given its delegate, then
 * started and stopped, and destroyed with the service.
 */
public interface LocationProvider {
    void onCreate();

    void onDestroy();

    void onCommand(int commandId, int arg1);

    void onConfigure(Config config);

    void setDelegate(ProviderDelegate delegate);

    void onStart();

    void onStop();
}
