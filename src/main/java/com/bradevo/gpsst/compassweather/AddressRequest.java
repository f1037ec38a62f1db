package com.bradevo.gpsst.compassweather;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Reverse lookup of a coordinate pair against the OpenStreetMap Nominatim search API.
 */
class AddressRequest
{
	/**
	 * Latitude and longitude go into the query unencoded, joined by '+'; results are JSON in
	 * English with address details.
	 */
	private static final String OSM_URL = "%s/search?q=%s+%s&format=json&addressdetails=1&accept-language=en";
	/**
	 * The server is a setting, the system property gpsst.address.url.
	 */
	private static final String OSM_SERVER = "https://nominatim.openstreetmap.org";

	interface AsyncResponse {
		void processFinish(String output);
	}

	// Make call to the API to get the address
	private static String getAddressJson(String latitude, String longitude) {
		// Any failure, network or reading, yields null instead of an exception.
		try {
			// Construct the Url we want to request
			URL url = new URL(String.format(OSM_URL, System.getProperty("gpsst.address.url", OSM_SERVER), latitude, longitude));

			// once we have a url, we need a HttpURLConnection to it
			// (could throw an IOException)
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.connect();

			// Load the data we are downloading into a string
			StringBuilder written = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				written.append(line);
			}
			br.close();
			return written.toString();
		} catch (Exception e) {
			return null;
		}
	}

	// AsyncTask to make the request
	static class AsyncAddress extends AsyncTask<String, Void, String> {
		private final AsyncResponse delegate;

		AsyncAddress(AsyncResponse delegate) {
			this.delegate = delegate;
		}

		@Override
		protected String doInBackground(String... params) {
			// Expects params[0] = latitude and params[1] = longitude.
			return getAddressJson(params[0], params[1]);
		}

		// once we get back the JSON response string,
		// parse it and pass on the display name of the first result
		@Override
		protected void onPostExecute(String address) {
			// On a null, malformed or empty response the delegate is never called.
			try {
				JSONArray result = (JSONArray)JSONValue.parse(address);
				if (result != null && result.size()>0) {
					JSONObject first = (JSONObject)result.get(0);
					delegate.processFinish((String)first.get("display_name"));
				}
			} catch(Exception ignored) {
			}
		}
	}
}
