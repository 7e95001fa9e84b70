package com.milerex.bgloc.daltavelServices;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.milerex.bgloc.daltavelModels.LongDistanceCalculationData;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;

/**
 * Settles the long legs the taximeter measured offline (long_distance_calculation). Each leg's
 * capped straight line is already in the km totals, so only what the road route adds beyond it
 * is added, at most up to the distance the vehicle could have covered in the leg's time
 * (kmAccordingToTime, metres). Settled legs are deleted; a leg whose lookup fails stays queued.
 */
public class LongDistanceManage {

    public void LongLatLngCalculation(final Context context, final String source) {
        final int bookingId = Prefs.getInt("RunningBookingId", 0);
        if (bookingId <= 0) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                LocationData ld = new LocationData(context);
                ArrayList<LongDistanceCalculationData> legs = ld.getLongDistanceCalculation(String.valueOf(bookingId));
                for (LongDistanceCalculationData leg : legs) {
                    float route;
                    try {
                        route = new DistanceCalculator(leg.getFromLat(), leg.getFromLong(), leg.getToLat(), leg.getToLong(), leg.getKmAccordingToTime(), context).call();
                    } catch (InterruptedException e) {
                        route = 0;
                    }
                    if (route <= 0) {
                        Log.d("LongDistance", source + " route lookup failed, leg kept : " + leg.getAppsid());
                        continue;
                    }
                    double extra = Math.min(route, leg.getKmAccordingToTime()) - leg.getDistance();
                    if (extra > 0 && Prefs.getInt("RunningBookingId", 0) == bookingId) {
                        double km = extra / 1000;
                        Prefs.putDouble("RunningTotalKm", Prefs.getDouble("RunningTotalKm", 0) + km);
                        if ("Night".equalsIgnoreCase(leg.getMode())) {
                            Prefs.putDouble("RunningTotalNightKm", Prefs.getDouble("RunningTotalNightKm", 0) + km);
                        } else {
                            Prefs.putDouble("RunningTotalDayKm", Prefs.getDouble("RunningTotalDayKm", 0) + km);
                        }
                    }
                    ld.deleteLongDistanceTableContentAppsId(leg.getAppsid());
                    Log.d("LongDistance", source + " leg settled : " + leg.getAppsid() + " extra metres " + extra);
                }
                return null;
            }
        }.execute();
    }
}
