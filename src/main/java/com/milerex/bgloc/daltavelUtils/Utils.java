/*
 * Stateless static helpers: connectivity and location checks, a toast, service URLs composed from
 * the signed-in organisation's stored domain, device and account identifiers, and current-time
 * strings. The URL helpers chain: domainServiceName calls domainNameWebView, which calls
 * domainName. The identifier getters return null instead of throwing when a permission is denied.
 */
package com.milerex.bgloc.daltavelUtils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.widget.Toast;

import com.pixplicity.easyprefs.library.Prefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens and the data layer. The organisation and its domain are the
 * ones sign-in stores (Prefs "OrgId" and "DomainName").
 */
public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null with no network, and isConnected is false while a network
        // is still connecting, so only a usable connection counts.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on is enough.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void displayToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static int orgIdSharedPreferences(Context context) {
        // Gives 0 until sign-in has stored OrgId.
        return Prefs.getInt("OrgId", 0);
    }

    public static String domainName(Context context) {
        return Prefs.getString("DomainName", "");
    }

    // The dispatch service of the driver's organisation; callers append "/<Method>".
    public static String domainServiceName(Context context) {
        // Appends "driver" to the domainNameWebView base, giving the path AppsServices/driver
        // under the stored domain over HTTPS.
        return domainNameWebView(context) + "driver";
    }

    // The service domain; the partner site is what remains without "/AppsServices/".
    public static String domainNameWebView(Context context) {
        return "https://" + domainName(context) + "/AppsServices/";
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getEmail(Context context) {
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                // The first account whose name matches the e-mail pattern wins, in
                // AccountManager's order.
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (SecurityException e) {
            // no permission to read the accounts
        }
        // Reached when no account name looks like an e-mail address or the accounts may not be
        // read.
        return null;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMobileNumber(Context context) {
        try {
            // getLine1Number may itself give null or an empty string when the SIM carries no
            // number.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIEMINumber(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getTrackingDate() {
        // A new SimpleDateFormat per call, since instances are not thread-safe; Locale.US keeps
        // the digits ASCII, and HH is the 24-hour clock.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // 24-hour: its callers parse it with "dd/MM/yyyy HH:mm".
    public static String getDDMMYYKKMMDate() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());
    }

    public static String getDDMMYYHHMMSSDate() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
    }
}
