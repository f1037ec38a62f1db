/*
 * Exercises the weather request path, its cached answers and the helpers in Util against a local
 * HTTP server that answers weather and address queries. The weather helper runs one AsyncWeather
 * task and blocks until its result has been posted. The tests then check icons, units, location
 * names, what comes back when coordinates are missing, and when a kept answer is served instead of
 * a fresh one. Direction labels, time formatting under both unit settings and the low-pass filter
 * are checked directly.
 */
package com.bradevo.gpsst.compassweather;

import static com.bradevo.gpsst.Device.serveWeatherAndAddresses;
import static com.bradevo.gpsst.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.bradevo.gpsst.Device;
import com.bradevo.gpsst.utils.AppManager;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
    /**
     * Started once before the first test and stopped after the last, so all tests in the class
     * share one server.
     */
    private static HttpServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = serveWeatherAndAddresses();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Runs one weather task for the given coordinates and unit system and returns the map handed
     * to its callback, or null if the callback got nothing.
     */
    private static HashMap<String, String> weather(String latitude, String longitude, String units) throws InterruptedException {
        // One-slot arrays give the lambda and the anonymous subclass a place to write, since they
        // can only capture effectively final locals.
        HashMap<String, String>[] answer = new HashMap[1];
        boolean[] done = new boolean[1];
        new WeatherRequest.AsyncWeather(result -> answer[0] = result) {
            @Override
            protected void onPostExecute(org.json.JSONObject[] jsonObjects) {
                // The flag is raised only after the super call returns, so whatever that call
                // hands to the callback is stored before waitFor lets the test read it.
                super.onPostExecute(jsonObjects);
                done[0] = true;
            }
        }.execute(latitude, longitude, units);
        waitFor(() -> done[0]);
        return answer[0];
    }

    /**
     * Keeps the answers as the weather screens do, which is what the cache reads.
     */
    private static void keep(HashMap<String, String> result) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the very next request already sees both strings.
        AppManager.persistentData.edit().putString("jsonCurrentWeather", result.get("jsonCurrentWeather"))
                .putString("jsonForecast", result.get("jsonForecast")).apply();
    }

    @Test
    public void iconsAndUnitsFollowTheConditionsAndTheAskedUnits() throws Exception {
        HashMap<String, String> snow = weather("64.1", "-21.9", "metric");
        assertEquals("Reykjavik, IS", snow.get("location"));
        assertEquals("_14", snow.get("icon"));
        assertEquals("-2°", snow.get("temperature"));
        assertEquals("34.9", snow.get("wind"));
        assertEquals("998 hPa", snow.get("pressure"));
        assertEquals("km/h", snow.get("speedUnit"));
        assertEquals("m", snow.get("altitudeUnit"));

        // Imperial units switch temperature to F, pressure to inHg with one decimal and altitude
        // to feet.
        HashMap<String, String> storm = weather("-22.9", "-43.2", "imperial");
        assertEquals("_4", storm.get("icon"));
        assertEquals("82°", storm.get("temperature"));
        assertEquals("F", storm.get("temperatureUnit"));
        assertEquals("6.9", storm.get("wind"));
        assertEquals("29.9 inHg", storm.get("pressure"));
        assertEquals("ft", storm.get("altitudeUnit"));

        HashMap<String, String> clear = weather("30.0", "31.2", "imperial");
        long now = System.currentTimeMillis() / 1000;
        // The expected icon is chosen with the same rule as the answer's own times: day when
        // sunrise <= now < sunset, so the check holds at any hour.
        boolean day = Long.parseLong(clear.get("sunriseInSeconds")) <= now && now < Long.parseLong(clear.get("sunsetInSeconds"));
        assertEquals(day ? "_32" : "_31", clear.get("icon"));

        // Null coordinates give a null answer rather than an empty map.
        assertNull("no answer for a point the server cannot read", weather(null, null, "imperial"));
    }

    @Test
    public void aKeptAnswerServesTheSameUnitsForTwoHours() throws Exception {
        HashMap<String, String> paris = weather("48.86", "2.35", "metric");
        keep(paris);
        // With the Paris answer kept and the units matching, a request for Tokyo still gets Paris
        // back.
        assertEquals("Paris, FR", weather("35.7", "139.7", "metric").get("location"));
        // Asking in other units passes over the kept answer and fetches Tokyo.
        assertEquals("Tokyo, JP", weather("35.7", "139.7", "imperial").get("location"));

        keep(paris);
        // Backdates the last update by 3 * 60 * 60 * 1000 = 10,800,000 ms.
        AppManager.persistentData.edit().putLong("lastUpdateTime", System.currentTimeMillis() - 3 * 60 * 60 * 1000).apply();
        HashMap<String, String> stale = weather("35.7", "139.7", "imperial");
        assertEquals("Tokyo, JP", stale.get("location"));
    }

    @Test
    public void directionBucketsTimeFormatsAndLowPassFilter() {
        Context context = Device.app();
        assertEquals("0° N", Util.formatDirection(context, 0));
        // 22.5 falls in NE and the shown degrees are cut to 22, not rounded.
        assertEquals("22° NE", Util.formatDirection(context, 22.5));
        assertEquals("100° E", Util.formatDirection(context, 100));
        assertEquals("200° S", Util.formatDirection(context, 200));
        assertEquals("240° SW", Util.formatDirection(context, 240));
        assertEquals("337° N", Util.formatDirection(context, 337.5));
        // Negative bearings and exactly 360 still map to N, while 361 is refused with N/A.
        assertEquals("-10° N", Util.formatDirection(context, -10));
        assertEquals("360° N", Util.formatDirection(context, 360));
        assertEquals("N/A", Util.formatDirection(context, 361));

        // 1,500,000,000,000 ms is the same instant as the string "1500000000" in seconds passed
        // below.
        Date date = new Date(1_500_000_000_000L);
        TimeZone zone = TimeZone.getTimeZone(ToolsFragment.zoneId);
        assertEquals(format("EEE, MMM dd, yyyy HH:mm", zone, date), Util.formatTimeInSeconds("1500000000", true));
        assertEquals(format("HH:mm", zone, date), Util.formatTimeInSeconds("1500000000", false));
        // Turning metric off switches both formats from 24-hour to 12-hour with AM/PM and the day
        // from two digits to one.
        AppManager.persistentData.edit().putBoolean("metricUnits", false).apply();
        assertEquals(format("EEE, MMM d, yyyy h:mm a", zone, date), Util.formatTimeInSeconds("1500000000", true));
        assertEquals(format("h:mm a", zone, date), Util.formatTimeInSeconds("1500000000", false));

        float[] input = {20f, 4f};
        // Each output is previous * 0.9 + input * 0.1: 10 * 0.9 + 20 * 0.1 = 11 and 1 * 0.9 + 4 *
        // 0.1 = 1.3.
        assertArrayEquals(new float[]{11f, 1.3f}, Util.lowPassFilter(input, new float[]{10f, 1f}, 0.9f), 1e-4f);
        // With no previous values the input array itself comes back, not a copy.
        assertSame(input, Util.lowPassFilter(input, null, 0.9f));
    }

    /**
     * Builds the expected text in US English and the screen's time zone, so the checks do not
     * depend on the host machine's settings.
     */
    private static String format(String pattern, TimeZone zone, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
