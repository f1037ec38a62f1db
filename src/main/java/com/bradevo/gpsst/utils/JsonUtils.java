/*
 * Turns a JSON array of point objects into map coordinates in the array's order; an empty array
 * gives an empty list.
 */
package com.bradevo.gpsst.utils;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JsonUtils {
    /**
     * Reads points stored as [{"lat":48.85,"lng":2.29}, ...], in order.
     */
    public static List<LatLng> toLatLngList(JSONArray array) throws JSONException {
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject point = array.getJSONObject(i);
            // A missing or non-numeric "lat" or "lng" throws JSONException, so one bad entry fails
            // the whole list.
            points.add(new LatLng(point.getDouble("lat"), point.getDouble("lng")));
        }
        return points;
    }
}
