/*
 * Sends a driver's availability change to the web app's SetDriverAvailablity endpoint and returns
 * the AvailableStatus text the server reports. getAvailability puts its arguments into a query
 * string and opens an HttpURLConnection to that URL. It reads the whole body through
 * readIncomingData and parses it as JSON holding a Cargo array. Only the first Cargo entry is
 * examined: a non-zero Status yields its AvailableStatus, and zero yields null. Network, parse and
 * number-format failures go to the caller, and the connection is disconnected on every path.
 */
package com.milerex.bgloc.daltavelDataAccess;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailabilityRemoteDao {

    Context mContext;

    /**
     * Each argument is sent as a query parameter, with pageNumber sent under the name flag.
     * String.valueOf turns a null argument into the text "null", while domainname is added as
     * given. The call blocks on the network, and Android by default rejects network I/O on the
     * main thread.
     */
    public String getAvailability(String UrlWebApp, String pageNumber, String orgID, String driverID, String Status, String strOne, String strTwo, String idOne, String idTwo,String domainname)  throws Exception {
        HttpURLConnection Connection = null;
        try {
            String url = UrlWebApp + "/SetDriverAvailablity";
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("flag", String.valueOf(pageNumber)));
            nameValuePairs.add(new BasicNameValuePair("orgid", String.valueOf(orgID)));
            nameValuePairs.add(new BasicNameValuePair("driverid", String.valueOf(driverID)));
            nameValuePairs.add(new BasicNameValuePair("status", String.valueOf(Status)));
            nameValuePairs.add(new BasicNameValuePair("strone", String.valueOf(strOne)));
            nameValuePairs.add(new BasicNameValuePair("strtwo", String.valueOf(strTwo)));
            nameValuePairs.add(new BasicNameValuePair("idone", String.valueOf(idOne)));
            nameValuePairs.add(new BasicNameValuePair("idtwo", String.valueOf(idTwo)));
            nameValuePairs.add(new BasicNameValuePair("domainname", domainname));


            // Names and values are percent-encoded as UTF-8 and joined with &, so a value such as
            // "a&b" is sent as a%26b and cannot split into two parameters.
            String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
            // The parameters travel in the URL's query string, and the connection keeps
            // HttpURLConnection's default GET method.
            url += "?" + paramString;

            URL requestUrl = new URL(url);
            Connection = (HttpURLConnection) requestUrl.openConnection();
            // Connecting and each read are limited to 20 seconds, so a stalled response ends in
            // an exception.
            Connection.setConnectTimeout(20000);
            Connection.setReadTimeout(20000);
            if (Connection != null) {
                // getInputStream sends the request, and a response status of 400 or above makes it
                // throw an IOException here.
                String receivedData = readIncomingData(Connection.getInputStream());
                JSONObject jsnobject = new JSONObject(receivedData);
                // getJSONArray throws JSONException if Cargo is missing or is not an array.
                JSONArray data = jsnobject.getJSONArray("Cargo");
                for (int i = 0; i < 1; i++) {
                    // An empty Cargo array makes getJSONObject(0) throw, and a non-numeric Status
                    // throws NumberFormatException. For example, Status "1" returns
                    // AvailableStatus, and "0" falls through to the null return.
                    if (Integer.parseInt(data.getJSONObject(0).getString("Status")) != 0) {
                        return data.getJSONObject(0).getString("AvailableStatus");
                    }
                }
            }
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs after a return or an exception alike, so the connection is released once it has
            // been opened.
            if (Connection != null) Connection.disconnect();
        }
        return null;
    }

    /**
     * Joins the response lines without separators, which is fine for JSON; an IOException is
     * passed on to the caller.
     */
    private String readIncomingData(InputStream stream) throws IOException {
        StringBuilder builder = null;
        try {
            builder = new StringBuilder();
            // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String readData;
            while ((readData = reader.readLine()) != null) {
                builder.append(readData);
            }
            // The stream is closed here only after a complete read, and after a failed read it is
            // released by the caller's disconnect.
            stream.close();
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            throw ex;
        }
        return builder.toString();
    }
}
