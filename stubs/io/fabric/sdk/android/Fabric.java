// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: with() is called at start
// (SplashScreen) and does nothing, as no crash reports are sent from this machine.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
