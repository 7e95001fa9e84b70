package com.milerex.bgloc.daltavelServices;

import android.content.Context;
import android.util.Log;

import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.pixplicity.easyprefs.library.Prefs;

/**
 * The one place that ends a booking on the device, after a close, a cancel or a reset.
 */
public class BookingClosing {

    /**
     * clearRunning resets the running-trip state and puts the driver back to idle (11).
     * deleteBooking removes the local booking row; without it the closed row is marked as
     * submitted, so it no longer counts as pending (Status 8 / SubmitStatus 1).
     * deleteTrack removes the trip's track and long-distance rows; a close keeps them for the
     * complete-track upload, which deletes them once the server has them.
     */
    public void ClearBookingCancelOrClose(Context context, int bookingId, boolean clearRunning, boolean deleteBooking, boolean deleteTrack) {
        try {
            if (clearRunning) {
                Prefs.putInt("RunningBookingId", 0);
                Prefs.putInt("RunningBookingStatus", 0);
                Prefs.putInt("RunningBookingClosePage", 0);
                Prefs.putString("RunningBookingPNR", "");
                Prefs.putInt("RunningBookingAppsId", 0);
                Prefs.putInt("RunningIsResume", 0);
                Prefs.putInt("RunningIsWaiting", 0);
                Prefs.putInt("RunningIsWaitingMode", 0);
                Prefs.putLong("RunningWaitingDateTimeStart", 0);
                Prefs.putLong("RunningWaitingLastDateTime", 0);
                Prefs.putLong("RunningRidingLastDateTime", 0);
                Prefs.putLong("RunningLastLocDateTime", 0);
                Prefs.putLong("RunningBookingLastSyncDateTime", 0);
                Prefs.putLong("RunningBookingLongLastSyncDateTime", 0);
                for (String key : new String[]{"RunningTotalWaiting", "RunningTotalDayWaiting", "RunningTotalNightWaiting",
                        "RunningTotalRiding", "RunningTotalDayRiding", "RunningTotalNightRiding"}) {
                    Prefs.putLong(key, 0);
                }
                for (String key : new String[]{"RunningTotalKm", "RunningTotalDayKm", "RunningTotalNightKm", "RunningStartKm",
                        "RunningEndKm", "RunningLastLocLat", "RunningLastLocLng"}) {
                    Prefs.putDouble(key, 0.0);
                }
                for (String key : new String[]{"RunningBookingState", "RunningBookingPark", "RunningBookingToll", "RunningBookingRefresh"}) {
                    Prefs.putInt(key, 0);
                }
                Prefs.putInt("DriverStatus", 11);
            }
            if (bookingId > 0) {
                if (deleteBooking) {
                    new BookingLocalDao(context).deletebookingListLite(bookingId);
                } else {
                    new LocationData(context).updateBookingSubmitStatusOnResending(String.valueOf(bookingId));
                }
                if (deleteTrack) {
                    LocationData ld = new LocationData(context);
                    ld.deleteBookingLocationAll(String.valueOf(bookingId));
                    ld.deleteLongDistanceTableContent(bookingId);
                }
            }
        } catch (Exception e) {
            Log.d("BookingClosing", "Booking clear error : " + e.toString());
        }
    }
}
