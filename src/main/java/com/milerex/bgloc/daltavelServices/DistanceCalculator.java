/*
 * Builds one driving-mode query from the two fixes, reads the whole JSON reply over a blocking
 * HttpURLConnection and returns distance.value of its single element. Each instance serves one
 * call(), which does network I/O and so belongs on a background thread, as in LongDistanceManage.
 */
package com.milerex.bgloc.daltavelServices;

import android.content.Context;
import android.util.Log;

import com.milerex.bgloc.daltavelUtils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Asks the route service for the road distance between two fixes. call() gives metres, or 0
 * when there is no network or the lookup fails; the time-outs make it end on its own.
 */
public class DistanceCalculator implements Callable<Float> {
    static final String ROUTE_URL = "https://maps.googleapis.com/maps/api/distancematrix/json";

    double fromLat;
    double fromLng;
    double toLat;
    double toLng;
    // The most the vehicle could have covered between the fixes; callers cap the result with it.
    long travelSpeedDistance;
    Context context;

    public DistanceCalculator(double fromLat, double fromLng, double toLat, double toLng, long travelSpeedDistance, Context context) throws InterruptedException {
        this.fromLat = fromLat;
        this.fromLng = fromLng;
        this.toLat = toLat;
        this.toLng = toLng;
        this.travelSpeedDistance = travelSpeedDistance;
        this.context = context;
    }

    @Override
    public Float call() {
        HttpURLConnection connection = null;
        try {
            if (!Utils.isNetworkAvailable(context)) {
                return 0f;
            }
            // Locale.US keeps the dot as the decimal separator: under a comma locale 18.52 would
            // print as 18,520000 and run into the comma between latitude and longitude; %f always
            // gives six decimals.
            String url = String.format(Locale.US, "%s?origins=%f,%f&destinations=%f,%f&mode=driving", ROUTE_URL, fromLat, fromLng, toLat, toLng);
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The read time-out limits each blocking read, not the whole reply.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            StringBuilder builder = new StringBuilder();
            // An HTTP error status makes getInputStream throw, which the catch turns into 0.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            JSONObject reply = new JSONObject(builder.toString());
            if (!"OK".equals(reply.getString("status"))) {
                return 0f;
            }
            // One origin and one destination give one row holding one element.
            JSONObject element = reply.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0);
            if (!"OK".equals(element.getString("status"))) {
                return 0f;
            }
            return (float) element.getJSONObject("distance").getDouble("value");
        } catch (Exception e) {
            // Malformed JSON, missing keys and I/O failures all end here, so a caller sees them
            // only as 0.
            Log.d("DistanceCalculator", "Route distance error : " + e.toString());
            return 0f;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
