/*
 * Robolectric tests for the bottom-bar screen with its tools, map and weather tabs and a
 * flashlight. A local HttpServer, started once for the class, answers the weather and address
 * requests, and waitFor polls until those asynchronous results reach the views. open() clears the
 * static ToolsFragment.currentLocation so each test starts with no known location, then builds a
 * visible activity and idles the main looper. Units, north mode, saved coordinates and map mode
 * live in AppManager.persistentData: tests write them before open() to set the start-up state, and
 * read them after clicks to check what was saved.
 */
package com.bradevo.gpsst.compassweather;

import static com.bradevo.gpsst.Device.addCompassSensors;
import static com.bradevo.gpsst.Device.fix;
import static com.bradevo.gpsst.Device.grantLocation;
import static com.bradevo.gpsst.Device.idle;
import static com.bradevo.gpsst.Device.idleFor;
import static com.bradevo.gpsst.Device.imageOf;
import static com.bradevo.gpsst.Device.locationManager;
import static com.bradevo.gpsst.Device.map;
import static com.bradevo.gpsst.Device.nextStarted;
import static com.bradevo.gpsst.Device.pointTo;
import static com.bradevo.gpsst.Device.serveWeatherAndAddresses;
import static com.bradevo.gpsst.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.AppManager;
import com.google.android.gms.maps.GoogleMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CompassWeatherTest {
    /**
     * Address text the local server returns for the Paris fix.
     */
    private static final String PARIS = "Paris, Île-de-France, Metropolitan France, France";
    /**
     * Shared by every test in the class and stopped with no delay in stop().
     */
    private static HttpServer server;
    private BottomAppBarActivity activity;

    @BeforeClass
    public static void serve() throws Exception {
        server = serveWeatherAndAddresses();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private BottomAppBarActivity open() {
        ToolsFragment.currentLocation = null;
        activity = Robolectric.buildActivity(BottomAppBarActivity.class).setup().visible().get();
        idle();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Parses the whole degrees before the degree sign, e.g. "100° E" → 100; text with no degree
     * sign makes substring throw.
     */
    private static int degrees(String text) {
        return Integer.parseInt(text.substring(0, text.indexOf('°')));
    }

    @Test
    public void toolsTabShowsTheFixAddressWeatherAndCompassInTheChosenModes() throws Exception {
        grantLocation();
        addCompassSensors();
        open();
        assertEquals(R.drawable.cw_tools_button_active, imageOf(activity.findViewById(R.id.tools_tab_background)));

        // 10 m/s shows as 36 km/h, and the 35 m altitude is shown unchanged in metric.
        fix(48.8566, 2.3522, 35, 10, 20);
        // Unlike the altimeter, this screen drops fractional seconds: 23.76 → 23 and 7.92 → 7.
        assertEquals("48° 51' 23\" N", text(R.id.latitude));
        assertEquals("2° 21' 7\" E", text(R.id.longitude));
        // The fix latitude is also saved as a string.
        assertEquals("48.8566", AppManager.persistentData.getString("latitude", null));
        // With 20 m accuracy the first four of the five bars are lit; each bar is found by its
        // resource name, gps_signal_0 to gps_signal_4.
        for (int bar = 0; bar < 5; bar++) {
            int lit = bar < 4 ? R.drawable.cw_signal_1 : R.drawable.cw_signal_0;
            assertEquals("bar " + bar, lit, imageOf(activity.findViewById(activity.getResources().getIdentifier("gps_signal_" + bar, "id", activity.getPackageName()))));
        }
        // Address and weather arrive over HTTP off the main thread, so the test polls instead of
        // reading at once.
        waitFor(() -> text(R.id.weather_widget_location).length() > 0 && text(R.id.address).length() > 0);
        assertEquals(PARIS, text(R.id.address));
        assertEquals("Paris, FR", text(R.id.weather_widget_location));
        assertEquals("18°", text(R.id.weather_widget_temperature));
        assertEquals("C", text(R.id.weather_widget_temperature_unit));
        assertEquals("Max 22°", text(R.id.weather_widget_temperature_max));
        assertEquals("36", text(R.id.speed));
        assertEquals("km/h", text(R.id.speed_unit));
        assertEquals("35", text(R.id.altitude));

        // Imperial: 36 km/h → 22.4 mph and 35 m → 115 ft; the temperature unit changes
        // asynchronously, hence the wait.
        activity.findViewById(R.id.imperial_units_button).performClick();
        assertFalse(AppManager.persistentData.getBoolean("metricUnits", true));
        waitFor(() -> text(R.id.weather_widget_temperature_unit).equals("F"));
        assertEquals("65°", text(R.id.weather_widget_temperature));
        assertEquals("mph", text(R.id.speed_unit));
        assertEquals("22.4", text(R.id.speed));
        assertEquals("115", text(R.id.altitude));
        assertEquals("ft", text(R.id.altitude_unit));

        activity.findViewById(R.id.magnetic_north_button).performClick();
        // The selected north button's title turns white, and in magnetic mode the heading reads
        // within 1° of the sensor's 100.
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.magnetic_north_button_title)).getCurrentTextColor());
        pointTo(100);
        assertEquals(100, degrees(text(R.id.compass_direction)), 1);
        assertTrue(text(R.id.compass_direction).endsWith("E"));

        activity.findViewById(R.id.true_north_button).performClick();
        // True north is saved and adds the declination for the fix, with 1° of tolerance for
        // rounding.
        assertTrue(AppManager.persistentData.getBoolean("trueNorth", false));
        pointTo(100);
        float declination = new GeomagneticField(48.8566f, 2.3522f, 35, System.currentTimeMillis()).getDeclination();
        assertEquals(100 + declination, degrees(text(R.id.compass_direction)), 1);
    }

    @Test
    public void mapTabTurnsTheNorthArrowCyclesTheMapModeAndFollowsTheFix() {
        grantLocation();
        addCompassSensors();
        // Magnetic mode and saved London coordinates are written before opening, so the map
        // centres there before any fix.
        AppManager.persistentData.edit().putBoolean("trueNorth", false).putString("latitude", "51.5074").putString("longitude", "-0.1278").apply();
        open();
        activity.findViewById(R.id.map_tab).performClick();
        idle();
        assertEquals(R.drawable.cw_map_button_active, imageOf(activity.findViewById(R.id.map_tab_background)));
        // Tabs are fragments found by tag; switching hides the other tab rather than removing it.
        Fragment mapTab = activity.getSupportFragmentManager().findFragmentByTag("map");
        assertTrue(mapTab.isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tools").isHidden());
        GoogleMap map = map(mapTab.getChildFragmentManager(), R.id.map);
        assertEquals(51.5074, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("Normal", text(R.id.map_mode_title));

        pointTo(90);
        // The north arrow marker turns opposite to the heading.
        assertEquals(-90, map.getMarkers().get(0).getRotation(), 1);

        activity.findViewById(R.id.map_mode).performClick();
        assertEquals("Satellite", text(R.id.map_mode_title));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // The map mode goes from Normal to Satellite and is saved as 2; 1 is only the default
        // passed to the read when nothing is stored.
        assertEquals(2, AppManager.persistentData.getInt("mapMode", 1));

        fix(48.8566, 2.3522, 35, 0, 5);
        // A new fix moves the marker, and my_location brings the camera to it.
        assertEquals(48.8566, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        activity.findViewById(R.id.my_location).performClick();
        assertEquals(48.8566, map.getCameraPosition().target.latitude, 1e-9);

        activity.findViewById(R.id.tools_tab).performClick();
        idle();
        pointTo(0);
        // Once the map tab is hidden, compass readings must not turn the marker.
        assertEquals("a hidden map's arrow stays still", -90, map.getMarkers().get(0).getRotation(), 1);
    }

    @Test
    public void leavingTheMapTabBeforeItsMapIsReady() {
        grantLocation();
        open();
        activity.findViewById(R.id.map_tab).performClick();
        // Only one main-looper task runs, so the map tab is resumed before its map is ready;
        // switching away at this point must still hide it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Fragment mapTab = activity.getSupportFragmentManager().findFragmentByTag("map");
        assertTrue("the tab is shown and its map is still on its way", mapTab.isResumed());
        activity.findViewById(R.id.tools_tab).performClick();
        idle();
        assertTrue(mapTab.isHidden());
    }

    @Test
    public void weatherTabShowsTheNearestPlaceInImperialUnits() throws Exception {
        grantLocation();
        // Imperial units and saved coordinates are set before opening, so the weather tab can ask
        // for a place before any fix.
        AppManager.persistentData.edit().putBoolean("metricUnits", false).putString("latitude", "48.86").putString("longitude", "2.35").apply();
        open();
        activity.findViewById(R.id.weather_tab).performClick();
        idle();
        assertEquals(R.drawable.cw_weather_button_active, imageOf(activity.findViewById(R.id.weather_tab_background)));
        waitFor(() -> text(R.id.weather_location).length() > 0);
        assertEquals("Paris, FR", text(R.id.weather_location));
        assertEquals("Clear sky", text(R.id.weather_description));
        assertEquals("65° F", text(R.id.weather_temperature));
        assertEquals("Max 71°", text(R.id.weather_temperature_max));
        assertEquals("Min 57°", text(R.id.weather_temperature_min));
        assertEquals("Wind: 8.1 mph", text(R.id.weather_wind));
        assertEquals("Direction: 240° SW", text(R.id.weather_direction));
        assertEquals("Humidity: 55%", text(R.id.weather_humidity));
        assertEquals("Pressure: 30 inHg", text(R.id.weather_pressure));
        // Sunrise depends on the time zone, so only its shape is checked.
        assertTrue(text(R.id.weather_sunrise).matches("Sunrise: \\d{1,2}:\\d\\d [AP]M"));
        assertTrue(text(R.id.weather_date_time_updated).startsWith("Updated "));
    }

    @Test
    public void locationServicesOffAskForTheSettingsScreen() {
        grantLocation();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open();
        // With both providers off, opening the screen starts the location-source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void flashlightTogglesTheTorchAndBackTwiceExits() throws Exception {
        grantLocation();
        CameraManager cameras = (CameraManager) com.bradevo.gpsst.Device.app().getSystemService(Context.CAMERA_SERVICE);
        // A camera with id "0" must exist for the torch: the first click lights it, swaps the icon
        // and saves isFlashlightOn, and the second click restores the icon.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        open();
        activity.findViewById(R.id.flashlight).performClick();
        assertEquals(R.drawable.cw_flashlight_button_active, imageOf(activity.findViewById(R.id.flashlight)));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(AppManager.persistentData.getBoolean("isFlashlightOn", false));
        activity.findViewById(R.id.flashlight).performClick();
        assertEquals(R.drawable.cw_flashlight_button, imageOf(activity.findViewById(R.id.flashlight)));

        // Back works as on the altimeter: one press warns, and only two presses inside two seconds
        // finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        idleFor(2100);
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
