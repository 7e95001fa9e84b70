// Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: the kit handed to
// Fabric.with at start (SplashScreen). Plain, no-op.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
