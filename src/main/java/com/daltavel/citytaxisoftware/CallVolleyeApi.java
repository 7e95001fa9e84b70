/*
 * Sends JSON requests with Volley and hands results back to the calling Android component through
 * the GeneralCallbacks interface, which the passed Context must implement. Each call builds its
 * own request queue and adds one request with a 90-second timeout and one retry. Whichever
 * listener fires then stops that queue. The callType string travels unchanged from the call to the
 * callback, so one receiver can tell several requests apart. Only the POST path reports failures
 * to the callback; the GET path just logs them.
 */
package com.daltavel.citytaxisoftware;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONObject;

public class CallVolleyeApi {
    private static JSONObject returnResponse;

    /**
     * ApiUrl is fetched with no request body. On success the parsed JSON object goes to
     * context.VolleyResponse, which throws ClassCastException if context does not implement
     * GeneralCallbacks.
     */
    public static void callgetApi(final Context context, String ApiUrl, final String callType)
    {
        final RequestQueue queue = Volley.newRequestQueue(context);

        // On a retry Volley adds the timeout times the multiplier to the timeout, so the first
        // attempt waits 90 s and the single retry waits 180 s.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(90000, 1, 1f);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, ApiUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        ((GeneralCallbacks) context).VolleyResponse(response, callType);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        Log.d("Error.Response",""+ error);
                    }
                });
        jsonObjectRequest.setRetryPolicy(policy);

        queue.add(jsonObjectRequest);
    }

    public static void callApi(final Context context, Map<String, String> data, String apiUrl, final String callType){
        final RequestQueue queue = Volley.newRequestQueue(context);
        DefaultRetryPolicy policy = new DefaultRetryPolicy(90000, 1, 1f);
        // Each map entry becomes a string field of the JSON request body.
        JsonObjectRequest jsonEntity = new JsonObjectRequest(Request.Method.POST, apiUrl, new JSONObject(data),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        returnResponse = response;
                        ((GeneralCallbacks) context).VolleyResponse(response, callType);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        error.printStackTrace();
                        ((GeneralCallbacks) context).VolleyErrorResponse(error, callType);
                    }
                });
        jsonEntity.setRetryPolicy(policy);
        queue.add(jsonEntity);
    }

    public interface GeneralCallbacks {
        void VolleyResponse(JSONObject response, String callType);
        void VolleyErrorResponse(VolleyError error, String callType);
    }
}
