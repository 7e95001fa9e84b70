/*
 * Sends the driver's position, booking, status and notify flag to a server as a JSON post, about
 * one second after each call, by one of two paths. SendDriverLocationToServerHttp posts from a new
 * background thread through HttpPostService.postJSON. SendDriverLocationToServer schedules a
 * main-looper Handler task that hands a string map to callApi, which sends it as a Volley
 * JsonObjectRequest. Both paths first copy their arguments into the instance fields that the
 * delayed code reads, so two calls on one instance within that second can both send the later
 * call's values. Each successful post stores the current time under DriverLastSyncDateTime in
 * Prefs.
 */
package com.milerex.bgloc.daltavelServices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milerex.bgloc.HttpPostService;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DriverLocationUpdate {
    /**
     * The latest call's values. The delayed code reads these fields, not the method arguments, so
     * each public method must assign all of them before scheduling its work.
     */
    int BookingId = 0;
    int DriverId = 0;
    String DriverName = "";
    String DeviceId = "";
    int Status = 0;
    double CurrentLat = 0.00;
    double CurrentLng = 0.00;
    Context _context;
    String IsNotify = "0";

    /**
     * Returns at once; the outcome shows only in the log and in the DriverLastSyncDateTime
     * preference.
     */
    public void SendDriverLocationToServerHttp(Context context, int bookingid, int driverid, String drivername, String deviceId, int status, double currentLat, double currentLng, String isNotify) {
        _context = context;
        BookingId = bookingid;
        DriverId = driverid;
        DriverName = drivername;
        DeviceId = deviceId;
        Status = status;
        CurrentLat = currentLat;
        CurrentLng = currentLng;
        IsNotify = isNotify;

        try {
            // Both coordinates must be strictly positive, so a fix at latitude -33.9, or at any
            // longitude west of 0, is never posted. Because of short-circuit evaluation, a zero
            // coordinate skips the network query.
            if (CurrentLat > 0.00 && CurrentLng > 0.00 && Utils.isNetworkAvailable(_context)) {
                // The post runs one second later on its own thread, and it reads the fields at
                // that time, not at call time.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(1000);
                        int responseCode = 0;

                        // Every value goes into the JSON as a string, for example a DriverId of 42
                        // becomes "42". The keys match the map built in
                        // SendDriverLocationToServer.
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("flag", "1");
                            // An unset OrgId preference gives 0, which is sent as "0".
                            obj.put("orgid", String.valueOf(Prefs.getInt("OrgId", 0)));
                            obj.put("drivercode", DeviceId);
                            obj.put("driverid", String.valueOf(DriverId));
                            obj.put("drivername", DriverName);
                            obj.put("latitude", String.valueOf(CurrentLat));
                            obj.put("longitude", String.valueOf(CurrentLng));
                            obj.put("strone", String.valueOf(Status));
                            obj.put("strtwo", String.valueOf(BookingId));
                            obj.put("idone", "0");
                            obj.put("idtwo", "0");
                            obj.put("domainname", Prefs.getString("DomainName", ""));
                            obj.put("IsNotiy", IsNotify);


                        } catch (Exception e) {
                            Log.d("DriverLocation", "Driver Loation json error : " + e.toString());
                        }
                        try {
                            // This call blocks until the server answers; it runs on the
                            // runnable's own thread, as the platform allows no network call on
                            // the main thread.
                            responseCode = HttpPostService.postJSON("https://api.tracking-service.example/driver/SetDriverCurrentLocationPost", obj, null);

                        } catch (Exception e) {
                            // A thrown post is set to 0 so that it falls outside the 2xx range
                            // checked next and counts as a failure.
                            responseCode = 0;
                            Log.d("DriverLocation", "Error while posting locations: " + e.toString());
                        }
                        // Only codes 200 to 299 count as success: 204 does, while 302 or 0 does
                        // not.
                        boolean successful = responseCode >= 200 && responseCode < 300;
                        if (successful) {
                            Log.d("DriverLocation", "DriverLocation locations posted successfully activity : " + responseCode);
                            Prefs.putLong("DriverLastSyncDateTime", System.currentTimeMillis());
                        }

                    }
                }).start();
            }
        } catch (Exception e) {
            Log.d("DriverLocation", "Driver location update error on : " + e.toString());
        }
    }

    /**
     * The Volley counterpart of SendDriverLocationToServerHttp. The network test here runs before
     * the coordinate test, and the payload and URL are the same.
     */
    public void SendDriverLocationToServer(Context context, int bookingid, int driverid, String drivername, String deviceId, int status, double currentLat, double currentLng, String isNotify) {
        try {
            _context = context;
            BookingId = bookingid;
            DriverId = driverid;
            DriverName = drivername;
            DeviceId = deviceId;
            Status = status;
            CurrentLat = currentLat;
            CurrentLng = currentLng;
            IsNotify = isNotify;
            if (Utils.isNetworkAvailable(_context) && CurrentLat > 0.00 && CurrentLng > 0.00) {
                if (Utils.isNetworkAvailable(_context)) {
                    // The task runs on the main thread after 1000 ms. It only builds the map and
                    // enqueues the request, and Volley does the network work on its own threads.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> postdata = new HashMap<>();

                            try {
                                postdata.put("flag", "1");
                                postdata.put("orgid", String.valueOf(Prefs.getInt("OrgId", 0)));
                                postdata.put("drivercode", DeviceId);
                                postdata.put("driverid", String.valueOf(DriverId));
                                postdata.put("drivername", DriverName);
                                postdata.put("latitude", String.valueOf(CurrentLat));
                                postdata.put("longitude", String.valueOf(CurrentLng));
                                postdata.put("strone", String.valueOf(Status));
                                postdata.put("strtwo", String.valueOf(BookingId));
                                postdata.put("idone", "0");
                                postdata.put("idtwo", "0");
                                postdata.put("domainname", Prefs.getString("DomainName", ""));
                                postdata.put("IsNotiy", IsNotify);

                            } catch (Exception e) {
                                Log.d("DriverLocation", "Driver Loation json error : " + e.toString());
                            }
                            // Passes the _context field as it stands when the task runs, which is
                            // the value set by the latest call.
                            callApi(_context, postdata, "https://api.tracking-service.example/driver/SetDriverCurrentLocationPost", "SetDriverCurrentLocationPost");

                        }
                    }, 1000);
                }
            }
        } catch (Exception e) {
            Log.d("DriverLocation", "DriverLocation post error : " + e.toString());
        }
    }

    /**
     * The calltype argument does not affect this method. The tag set on the request is fixed.
     */
    public void callApi(Context context, Map<String, String> inputPostData, String Url, final String calltype) {
        try {

            // Builds a new request queue on every call, stopped by either listener, and the 90
            // second timeout allows one retry with no backoff growth.
            final RequestQueue rQueue = Volley.newRequestQueue(context);
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(90000, 1, 1.0f);
            // The map becomes a flat JSON object of string values, used as the POST body.
            final JSONObject obj = new JSONObject(inputPostData);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, Url, obj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Each queue carries only this one request, so it is stopped as soon as either
                    // listener fires.
                    rQueue.stop();

                    // Any reply that Volley parses as a JSON object counts as success, whatever it
                    // contains. A reply that fails to parse reaches the error listener instead.
                    Prefs.putLong("DriverLastSyncDateTime", System.currentTimeMillis());
                    Log.d("DriverLocation", "DriverLocation locations posted successfully activity");

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    rQueue.stop();
                    Log.d("DriverLocation", "DriverLocation locations posted error activity");
                }
            });

            jsObjRequest.setTag("SetDriverCurrentLocationPost");
            jsObjRequest.setRetryPolicy(retryPolicy);
            rQueue.add(jsObjRequest);
        } catch (Exception e) {
            Log.d("DriverLocation", "DriverLocation locations posted error volley : " + e.toString());
        }
    }
}
