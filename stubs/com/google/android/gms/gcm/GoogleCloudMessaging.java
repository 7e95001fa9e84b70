// Stand-in for GoogleCloudMessaging (play-services-gcm), which no registry serves: the app only
// declares a field of this type (HomeActivity), so it is a type and nothing more.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
