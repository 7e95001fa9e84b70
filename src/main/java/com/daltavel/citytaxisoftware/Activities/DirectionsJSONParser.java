/*
 * Turns a directions JSON response into lists of coordinate maps for drawing a route. For each
 * route, parse walks legs and then steps, decodes each step's encoded polyline with decodePoly,
 * and adds each point as a map with "lat" and "lng" string values. Any parse error stops the walk,
 * and the lists built so far are returned.
 */
package com.daltavel.citytaxisoftware.Activities;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsJSONParser {

    /**
     * Receives a JSONObject and returns a list of lists containing latitude and longitude
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {

        // Outer list is returned even when empty or only partly filled after an exception.
        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        JSONArray jRoutes;
        JSONArray jLegs;
        JSONArray jSteps;

        try {
            jRoutes = jObject.getJSONArray("routes");
            for (int i = 0; i < jRoutes.length(); i++) {
                jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
                List path = new ArrayList<HashMap<String, String>>();

                for (int j = 0; j < jLegs.length(); j++) {
                    jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");

                    for (int k = 0; k < jSteps.length(); k++) {
                        String polyline;
                        // Each step must have a "polyline" object with a "points" string. A
                        // missing key or a different type throws and ends the whole parse.
                        polyline = (String) ((JSONObject) ((JSONObject) jSteps.get(k)).get("polyline")).get("points");
                        List<LatLng> list = decodePoly(polyline);

                        for (int l = 0; l < list.size(); l++) {
                            HashMap<String, String> hm = new HashMap<String, String>();
                            // Coordinates are stored as decimal strings, so callers parse them
                            // back into doubles.
                            hm.put("lat", Double.toString(list.get(l).latitude));
                            hm.put("lng", Double.toString(list.get(l).longitude));
                            path.add(hm);
                        }
                    }
                }
                routes.add(path);
            }

        } catch (JSONException e) {
            // Only JSON errors are logged. Other exceptions, such as a ClassCastException, are
            // dropped without output.
            e.printStackTrace();
        } catch (Exception e) {
        }


        return routes;
    }

    /**
     * Method to decode polyline points
     */
    private List<LatLng> decodePoly(String encoded) {

        List<LatLng> poly = new ArrayList<>();
        // Decodes the encoded polyline format: each point is a latitude delta and then a longitude
        // delta, each spread over one or more characters.
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 gives a 6-bit group. The low 5 bits are data, taken
                // least significant first, and bit 0x20 means another group follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlat;
            // The lowest bit holds the sign. For example, result 3 is odd, so dlat = ~(1) = -2,
            // while result 4 gives dlat = 2.
            if((result & 1) != 0){
                dlat = ~(result >> 1);
            }else {
                dlat = (result >> 1);
            }

            // Values are deltas from the previous point, so lat and lng add up across the whole
            // string.
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng ;
            if((result & 1) != 0){
                dlng = ~(result>>1);
            }
            else {
                dlng = result>>1;
            }


            lng += dlng;

            // Totals are in units of 1e-5 degrees; for example, lat 3850000 becomes 38.5.
            LatLng p = new LatLng((lat / 1E5), (lng / 1E5));
            poly.add(p);
        }
        return poly;
    }
}
