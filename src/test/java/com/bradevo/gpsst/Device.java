package com.bradevo.gpsst;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import android.support.v4.app.FragmentManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.bradevo.gpsst.speedometer.Trip;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubserver.PlaceServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests do to the device: permissions, fixes, sensor readings, time.
 */
public final class Device {
    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void grantLocation() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds, for work finished on other threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    /**
     * The next screen started, past the system's permission requests.
     */
    public static Intent nextStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        return intent;
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A GPS fix, handed to the platform LocationManager.
     */
    public static Location fix(double latitude, double longitude, double altitude, float speed, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
        return location;
    }

    /**
     * Starts the stand-in weather and address server on 127.0.0.1 and points the app at it.
     */
    public static HttpServer serveWeatherAndAddresses() throws IOException {
        HttpServer server = PlaceServer.start(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("gpsst.weather.url", url);
        System.setProperty("gpsst.address.url", url);
        return server;
    }

    /**
     * The drawable resource an image view was last given.
     */
    public static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * The map a screen's map fragment hands out.
     */
    public static GoogleMap map(FragmentManager fragments, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragments.findFragmentById(id)).getMapAsync(ready -> map[0] = ready);
        idle();
        return map[0];
    }

    /**
     * Gives the device an accelerometer and a magnetometer; call before a compass starts.
     */
    public static void addCompassSensors() {
        SensorManager manager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * Readings of a device lying flat whose top points the given degrees clockwise from magnetic
     * north, sent often enough for smoothed compasses to settle.
     */
    public static void pointTo(double azimuth) {
        SensorManager manager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        double a = Math.toRadians(azimuth);
        float[] gravity = {0, 0, 9.81f};
        float[] magnetic = {(float) (-30 * Math.sin(a)), (float) (30 * Math.cos(a)), -40};
        for (int i = 0; i < 40; i++) {
            Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build(), accelerometer);
            Sensor magnetometer = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, magnetic).build(), magnetometer);
        }
        idle();
    }

    /**
     * A stored trip of 12345 m: an hour, ten minutes of it stopped, 20 m/s at most.
     */
    public static long storeTrip() {
        new Select().from(Trip.class).execute();
        ContentValues trip = new ContentValues();
        trip.put("TimeElapsed", "01:00:00");
        trip.put("TimeStop", "00:10:00");
        trip.put("TimeTravel", "00:50:00");
        trip.put("ElapsedTime", 3_600_000L);
        trip.put("PausedTime", 600_000L);
        trip.put("Distance", 12345.0);
        trip.put("MaxSpeed", 20.0);
        trip.put("Points", "[{\"lat\":48.85,\"lng\":2.29},{\"lat\":48.86,\"lng\":2.30},{\"lat\":48.87,\"lng\":2.35}]");
        return ActiveAndroid.getDatabase().insert("Trips", null, trip);
    }
}
