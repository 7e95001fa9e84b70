package com.milerex.bgloc.daltavelUtils;

/**
 * Fixed settings of the app's data layer.
 */
public class ccrSettings {
    // SQLiteOpenHelper version of the local database; the asset ccrdb carries user_version 0.
    public static final int LOCAL_DB_VERSION = 1;
    // The organisation the app serves; some requests also send it as a literal "1".
    public static final int ORG_ID = 1;
    // Sign-in runs before the driver's DomainName is known, so it has a base of its own.
    public static final String SIGNIN_SERVICE_URL = "https://api.driver-signin.example/driver";
}
