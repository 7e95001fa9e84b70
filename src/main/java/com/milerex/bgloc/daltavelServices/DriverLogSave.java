/*
 * Uploads driver log entries (booking id, title, body and date) to a server, and keeps entries in
 * local storage through LocationData when there is no network. SaveLogServer, one second after it
 * is called, either posts all stored rows plus the new entry as one JSON array, or stores the new
 * entry when offline. SendDriverPendingLog posts only the stored rows, and only when there are
 * some. Both paths go through callBroadcastApi, getBroadcastLogRequest and callApi. A reply whose
 * Cargo array's first Status is "1" records DriverLogLastSyncDateTime and asks LocationData to
 * delete the stored rows, so rows stay stored until a post succeeds. SendLogErrorMessage posts one
 * title and body to a separate endpoint through callBroadcastErrorLogApi, whose result is not
 * used.
 */
package com.milerex.bgloc.daltavelServices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.milerex.bgloc.daltavelDataAccess.BroadCastLog;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverLogSave {
    /**
     * Set by each public entry method and read later by the delayed tasks, callApi and
     * NewVolleyResponse. Each of these uses whichever context was assigned last on this instance.
     */
    Context context;
    String Title = "";
    String Body = "";
    String ErrorTitle = "";
    String ErrorMessage = "";

    /**
     * Null contexts are ignored without logging anything; the delayed runnable sends this call's
     * title and body, so quick successive calls on one instance each send their own entry.
     */
    public void SaveLogServer(Context mycontext, String title, String body) {
        Log.d("WorkerService", "Driver log request : " + body);
        if (mycontext != null) {
            try {
                context = mycontext;
                Title = title;
                Body = body;

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The date is taken when the task runs, about one second after the call,
                        // not when SaveLogServer was called.
                        String CurrentDate=Utils.getDDMMYYHHMMSSDate();

                        LocationData lddatabase=new LocationData(context);
                        if (isNetworkAvailable(context)) {
                            Log.d("WorkerService", "Driver log network true");
                            JSONArray broadcastPostData = new JSONArray();
                            // getDriverLogList takes no booking id, and each stored row keeps the
                            // booking id it was saved with.
                            ArrayList<BroadCastLog> broadCastLogArrayList = lddatabase.getDriverLogList();
                            // Both branches put the new entry last. For example, with three stored
                            // rows the array holds four objects, the stored rows in list order and
                            // then the new entry.
                            if(broadCastLogArrayList.size()>0){
                                for (int i = 0; i < broadCastLogArrayList.size(); i++) {
                                    Map<String, String> test = new LinkedHashMap<>();
                                    test.put("BookingId", String.valueOf(broadCastLogArrayList.get(i).getBookingid()));
                                    test.put("Title", broadCastLogArrayList.get(i).getTitle());
                                    test.put("Body", broadCastLogArrayList.get(i).getBody());
                                    test.put("AppsDate", broadCastLogArrayList.get(i).getDatetime());
                                    JSONObject json = new JSONObject(test);
                                    broadcastPostData.put(json);
                                }
                                Map<String, String> test = new LinkedHashMap<>();
                                // The new entry's booking id is read from RunningBookingId when
                                // the task runs, and is 0 if that preference is unset.
                                test.put("BookingId", String.valueOf(Prefs.getInt("RunningBookingId", 0)));
                                test.put("Title", title);
                                test.put("Body", body);
                                test.put("AppsDate", CurrentDate);
                                JSONObject json = new JSONObject(test);
                                broadcastPostData.put(json);

                            }else{
                                Map<String, String> test = new LinkedHashMap<>();
                                test.put("BookingId", String.valueOf(Prefs.getInt("RunningBookingId", 0)));
                                test.put("Title", title);
                                test.put("Body", body);
                                test.put("AppsDate", CurrentDate);
                                JSONObject json = new JSONObject(test);
                                broadcastPostData.put(json);
                            }
                            // DriverId comes from Prefs and is sent as "0" if unset.
                            callBroadcastApi(broadcastPostData, String.valueOf(Prefs.getInt("DriverId", 0)));
                        } else {
                            Log.d("WorkerService", "Driver log network false");
                            // When offline the entry is saved locally with a marker appended to
                            // its body, and a later SaveLogServer or SendDriverPendingLog call
                            // that finds a network uploads it.
                            lddatabase.saveDriverBroadcast(Prefs.getInt("RunningBookingId", 0), title, body + " (Network : Flase)", CurrentDate);
                        }

                    }
                }, 1000);


            } catch (Exception e) {
                Log.d("WorkerService", "Driver log add and sync error on : " + e.toString());
            }

        }
    }

    /**
     * Posts only stored rows, with no new entry. When offline or when nothing is stored it does
     * nothing and stores nothing.
     */
    public void SendDriverPendingLog(final Context mycontext) {
        if (mycontext != null) {
            try {
                context = mycontext;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LocationData lddatabase=new LocationData(context);
                        if (isNetworkAvailable(context)) {
                            JSONArray broadcastPostData = new JSONArray();
                            ArrayList<BroadCastLog> broadCastLogArrayList = lddatabase.getDriverLogList();
                            if(broadCastLogArrayList.size()>0){
                                for (int i = 0; i < broadCastLogArrayList.size(); i++) {
                                    Map<String, String> test = new LinkedHashMap<>();
                                    test.put("BookingId", String.valueOf(broadCastLogArrayList.get(i).getBookingid()));
                                    test.put("Title", broadCastLogArrayList.get(i).getTitle());
                                    test.put("Body", broadCastLogArrayList.get(i).getBody());
                                    test.put("AppsDate", broadCastLogArrayList.get(i).getDatetime());
                                    JSONObject json = new JSONObject(test);
                                    broadcastPostData.put(json);
                                }
                                callBroadcastApi(broadcastPostData, String.valueOf(Prefs.getInt("DriverId", 0)));
                            }
                        }

                    }
                }, 1000);


            } catch (Exception e) {
                Log.d("WorkerService", "Driver log sync error on : " + e.toString());
            }
        }
    }

    /**
     * Asks the system ConnectivityManager for the active network. No active network gives false,
     * as does one that is present but not connected.
     */
    public boolean isNetworkAvailable(final Context context) {
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void callBroadcastApi(JSONArray mBroadcast, String DriverId) {
        // The domain comes from Utils.domainName rather than the DomainName preference that
        // DriverLocationUpdate sends.
        String sURL = Utils.domainName(context);
        callApi(getBroadcastLogRequest(sURL, DriverId, mBroadcast), "https://api.tracking-service.example/driver/BroadcastLog", "BroadcastLog");
    }

    private Map<String, String> getBroadcastLogRequest(String sURL, String DriverId, JSONArray mBroadcast) {
        Map<String, String> postData = new HashMap<String, String>();
        try {
            postData.put("DomainName", sURL);
            postData.put("DriverId", DriverId);
            // Concatenating with "" turns the array into its JSON text, so the server receives
            // Broadcast as one string field and not as a nested array.
            postData.put("Broadcast", "" + mBroadcast);
            return postData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each call builds and starts its own queue, with a 1 MB disk cache in the app's cache
     * directory and an HttpURLConnection-based stack.
     */
    public void callApi(final Map<String, String> inputPostData, String Url, final String calltype) {
        try {
            // Each call starts one queue by hand, with a 1 MB disk cache; either listener stops it.
            final RequestQueue requestQueue;
            Cache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024); // 1MB cap
            Network network = new BasicNetwork(new HurlStack());
            // Create a RequestQueue
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
            int socketTimeout = 30000;
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
            final JSONObject obj = new JSONObject(inputPostData);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, Url, obj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    requestQueue.stop();
                    // The queue is stopped before the reply is handled, and it serves no other
                    // request.
                    NewVolleyResponse(response, calltype);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    requestQueue.stop();
                    NewVolleyErrorResponse(error, calltype);
                }
            });
            // This is the policy the request actually uses: a 20 s timeout and no retries, so one
            // timeout goes straight to the error listener.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(jsObjRequest);
        } catch (Exception e) {
            Log.d("WorkerService", "Driver log error volley : " + e.toString());
        }
    }

    /**
     * Failures are only logged. The stored rows are not touched, so the next upload sends them
     * again.
     */
    private void NewVolleyErrorResponse(VolleyError error, String calltype) {
        Log.d("WorkerService", "Driver log error volley error : " + error.toString());
    }

    /**
     * On success every local row is deleted: deleteDriverLogList clears the whole table whatever
     * booking id it is given, as the upload sent the rows of all bookings.
     */
    private void NewVolleyResponse(JSONObject data, String calltype) {
        // Only replies to the BroadcastLog call type are handled, and any other call type is
        // ignored.
        if (calltype.equalsIgnoreCase("BroadcastLog")) {
            try {
                // Cargo is read as text and parsed as an array, for example
                // {"Cargo":"[{\"Status\":\"1\"}]"}. A missing key, an empty array or a missing
                // Status throws, which lands in the catch and leaves the rows stored.
                JSONArray jsonArray = new JSONArray(data.getString("Cargo"));
                if (data != null) {
                    // Only the first element's Status is checked, and it must equal "1" ignoring
                    // case.
                    if (jsonArray.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        Prefs.putLong("DriverLogLastSyncDateTime", System.currentTimeMillis());
                        LocationData lddatabase=new LocationData(context);
                        lddatabase.deleteDriverLogList(Prefs.getInt("RunningBookingId", 0));
                        Log.d("WorkerService", "Driver log sync success on : " + System.currentTimeMillis());
                    }
                }
            } catch (Exception e) {
                Log.d("WorkerService", "Driver log sync error on : " + System.currentTimeMillis() + " is " + e.toString());
            }
        }
    }

    /**
     * Unlike SaveLogServer, this method stores nothing when offline, so the message is dropped.
     */
    public void SendLogErrorMessage(Context mycontext, String title, String body) {
        if (mycontext != null) {
            try {
                context = mycontext;
                ErrorTitle = title;
                ErrorMessage = body;
                try {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed task uses the title and body of this call, while the
                            // driver and booking ids are read from Prefs when it runs.
                            if (Utils.isNetworkAvailable(context)) {
                                String domainname = Utils.domainName(context);
                                Map<String, String> postData = getBroadcastLogErrorRequest(domainname, String.valueOf(Prefs.getInt("DriverId", 0)), String.valueOf(Prefs.getInt("RunningBookingId", 0)), title, body);
                                callBroadcastErrorLogApi(postData, "https://api.tracking-service.example/driver/BroadcastLogError", "BroadcastLogError");
                            }

                        }
                    }, 1000);
                } catch (Exception upperERr) {
                    Log.i("SaveLogServer", "Current Save Log Error Upper : " + upperERr.toString());
                }
            } catch (Exception e) {
                Log.i("SaveLogServer", "Current Save Log Error : " + e.toString());
            }

        }
    }


    /**
     * Builds a flat map of five strings for the BroadcastLogError endpoint. The booking id arrives
     * already converted to text.
     */
    private Map<String, String> getBroadcastLogErrorRequest(String sURL, String DriverId, String BookingId, String Title, String Body) {
        Map<String, String> postData = new HashMap<String, String>();
        try {
            postData.put("DomainName", sURL);
            postData.put("DriverId", DriverId);
            postData.put("BookingId", BookingId);
            postData.put("Title", Title);
            postData.put("Body", Body);
            return postData;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Both callbacks only stop the queue, so the result of this request never updates any stored
     * state.
     */
    public void callBroadcastErrorLogApi(Map<String, String> inputPostData, String url, final String calltype) {
        // Builds its own queue the same way as callApi: a new started queue for each request, with
        // a 1 MB disk cache.
        try {
            final RequestQueue requestQueue;
            Cache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024); // 1MB cap
            Network network = new BasicNetwork(new HurlStack());
            // Create a RequestQueue
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
            int socketTimeout = 30000;
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
            final JSONObject obj = new JSONObject(inputPostData);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    requestQueue.stop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    requestQueue.stop();
                }
            });
            // The request carries a 20 s timeout and no retries, so one failure ends the attempt.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(jsObjRequest);
        } catch (Exception verr) {
            Log.i("SaveLogServer", "Current Save Log Volley Error : " + verr.toString());
        }
    }

}
