/*
 * Callbacks a LocationProvider calls once setDelegate has supplied an implementation; each kind of
 * event, from fixes to errors, has its own method.
 */
package com.milerex.bgloc.provider;

import com.milerex.bgloc.PluginException;
import com.milerex.bgloc.data.BackgroundActivity;
import com.milerex.bgloc.data.BackgroundLocation;

/**
 * What a provider reports, on the provider's own thread.
 */
public interface ProviderDelegate {
    void onLocation(BackgroundLocation location);

    void onActivityWakeUp();

    void onStationary(BackgroundLocation location);

    void onActivity(BackgroundActivity activity);

    void onError(PluginException error);
}
