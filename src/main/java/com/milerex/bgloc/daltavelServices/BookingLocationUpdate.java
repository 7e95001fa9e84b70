/*
 * Posts the locally stored track of a booking to the tracking server and removes the rows the
 * server confirms. Both public methods read a JSON array of fixes from LocationData; they differ
 * in whether the newest fix is included and in which endpoint they use. Both then call sendTrack,
 * which builds the body, posts it through a new Volley queue and, on a Status 1 reply, marks and
 * then deletes the confirmed id range. On any guard, error or refusal the rows stay in place, so a
 * later call sends them again.
 */
package com.milerex.bgloc.daltavelServices;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.milerex.bgloc.daltavelModels.ResultModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the trip track kept in periodicLocation. The server answers with the id range it
 * stored (MinRecords..MaxRecords) and the track distance; those rows are then marked synced and
 * deleted, so no row is sent twice. Volley does the network work off the main thread.
 */
public class BookingLocationUpdate {
    /**
     * Both endpoints are fixed. The organisation is identified by DomainName and OrgId in the
     * body, not by the url.
     */
    static final String TRACKING_URL = "https://api.tracking-service.example/driver/SetBookingLocationTracking";
    static final String TRACKING_COMPLETE_URL = "https://api.tracking-service.example/driver/SetBookingLocationTrackingComplete";

    /**
     * Sends the unsynced fixes of the running trip, all but the newest one (which stays as the
     * restart point).
     */
    public void SendBookingLocationToServer(Context context, int bookingId) {
        LocationData ld = new LocationData(context);
        sendTrack(context, bookingId, ld.getJsonLocationLocalExceptLast(String.valueOf(bookingId)), TRACKING_URL, "BookingLocation");
    }

    /**
     * Sends every fix not yet synced, the newest included, when the trip is closed.
     */
    public void SendCompleteBookingLocationToServer(Context context, int bookingId) {
        LocationData ld = new LocationData(context);
        sendTrack(context, bookingId, ld.getJsonLocationLocalAllData(String.valueOf(bookingId)), TRACKING_COMPLETE_URL, "BookingLocationComplete");
    }

    private void sendTrack(final Context context, final int bookingId, JSONArray track, String url, final String calltype) {
        // A non-positive id, an empty track or no network returns before any request is made,
        // leaving the rows for the next call.
        if (bookingId <= 0 || track.length() == 0 || !Utils.isNetworkAvailable(context)) {
            Log.d("BookingLocation", calltype + " nothing to send for booking " + bookingId);
            return;
        }
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("DomainName", Utils.domainName(context));
        postData.put("OrgId", String.valueOf(Utils.orgIdSharedPreferences(context)));
        // Prefs.getInt gives 0 when no driver id is stored, and that 0 is sent as is.
        postData.put("DriverId", String.valueOf(Prefs.getInt("DriverId", 0)));
        postData.put("BookingId", String.valueOf(bookingId));
        // "" + track turns the array into JSON text, so Track travels as a string field inside the
        // body, not as a nested array.
        postData.put("Track", "" + track);

        // A new queue is made for each call, and both listeners stop it so that its threads end
        // after the one request.
        final RequestQueue queue = Volley.newRequestQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(postData), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                queue.stop();
                try {
                    JSONObject result = response.getJSONArray("Cargo").getJSONObject(0);
                    // Status is compared as text, ignoring case. getString coerces a numeric 1 to
                    // "1", so either form matches.
                    if (result.getString("Status").equalsIgnoreCase("1")) {
                        ResultModel resultModel = new ResultModel();
                        resultModel.setStartID(result.getString("MinRecords"));
                        resultModel.setEndID(result.getString("MaxRecords"));
                        resultModel.setDistance(result.getString("Distance"));
                        LocationData ld = new LocationData(context);
                        // The rows are marked as synced before they are deleted, and both calls
                        // take the confirmed range from resultModel.
                        ld.setLocationSyncSuccess(resultModel);
                        ld.deleteBookingLocationOnSuccessfullTracking(String.valueOf(bookingId), resultModel);
                        Log.d("BookingLocation", calltype + " synced " + resultModel.getStartID() + " to " + resultModel.getEndID());
                    } else {
                        Log.d("BookingLocation", calltype + " refused : " + result.optString("Message"));
                    }
                } catch (Exception e) {
                    Log.d("BookingLocation", calltype + " reply error : " + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // After a timeout or an HTTP error the rows stay unsynced and are sent by a later
                // call.
                queue.stop();
                Log.d("BookingLocation", calltype + " error : " + error.toString());
            }
        });
        // The policy sets a 30 s timeout, one retry and a backoff multiplier of 1. Volley adds the
        // timeout times the multiplier on a retry, so the second attempt waits 30000 + 30000 =
        // 60000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        queue.add(request);
    }
}
