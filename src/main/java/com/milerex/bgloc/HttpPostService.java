package com.milerex.bgloc;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Blocking JSON POST for the location uploads; the caller judges the HTTP status it returns.
 */
public class HttpPostService {

    /**
     * Posts the JSON body to the url and returns the HTTP status code. An authorization header
     * is added only when one is given; network failures are thrown to the caller.
     */
    public static int postJSON(String url, JSONObject json, String authorization) throws java.io.IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            OutputStream os = conn.getOutputStream();
            os.write(json.toString().getBytes("UTF-8"));
            os.close();
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }
}
