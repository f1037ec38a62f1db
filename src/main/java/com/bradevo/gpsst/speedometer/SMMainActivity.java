/*
 * Shows the live GPS speed and records trips, saving them for the list below. Start sets up a Trip
 * and its clock; each fix then updates the stop time, the distance, the top speed and the route.
 * Stop closes an open stop, writes the times and route into the Trip, saves it and reloads the
 * list. onResume reloads the trips and starts GPS updates; onPause removes them, so no fixes
 * arrive while the screen is paused.
 */
package com.bradevo.gpsst.speedometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.AppManager;
import com.bradevo.gpsst.utils.UnitConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The speedometer: the current speed, Start/Stop to record a trip, and the saved trips; a tap
 * opens the trip's detail.
 */
public class SMMainActivity extends AppCompatActivity implements LocationListener {
    /**
     * Kept in the same order as the adapter's rows, so a tapped position picks its Trip.
     */
    private final List<Trip> trips = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private LocationManager locationManager;
    private TextView txtSpeed;
    private Button btnStartStop;

    /**
     * The trip being recorded, or null. Times are SystemClock.elapsedRealtime() milliseconds;
     * stoppedSince is -1 while moving.
     */
    private Trip trip;
    private long startTime, stoppedSince;
    private Location lastLocation;
    private JSONArray route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity_main);

        ListView listTrips = findViewById(R.id.listTrips);
        listTrips.setEmptyView(findViewById(R.id.txtNoTrips));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listTrips.setAdapter(adapter);
        listTrips.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, SMLibItemDetailActivity.class).putExtra("id", (long) trips.get(position).getId())));

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        txtSpeed = findViewById(R.id.txtSpeed);
        btnStartStop = findViewById(R.id.btnStartStop);
        btnStartStop.setOnClickListener(v -> {
            if (trip == null) {
                startTrip();
            } else {
                stopTrip();
            }
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here also picks up a change of units made elsewhere.
        showTrips();
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(this);
    }

    private void showTrips() {
        // Cleared and refilled together with the adapter so that rows and trips stay aligned.
        trips.clear();
        trips.addAll(new Select().from(Trip.class).execute());
        adapter.clear();
        boolean metric = AppManager.getInstance().isMetric;
        for (Trip trip : trips) {
            // Each row is the elapsed time and the distance to two decimals, in KM or MIL
            // according to isMetric.
            adapter.add(String.format(Locale.US, "%s   %.2f %s", trip.timeElapsed,
                    metric ? UnitConverter.meterToKm(trip.distanceInMeters) : UnitConverter.meterToMiles(trip.distanceInMeters), metric ? "KM" : "MIL"));
        }
    }

    private void startTrip() {
        trip = new Trip();
        // elapsedRealtime keeps counting through sleep and ignores changes to the wall clock, so
        // the trip times are not thrown off by them.
        startTime = SystemClock.elapsedRealtime();
        stoppedSince = -1;
        // With no previous fix, the first fix of the trip adds no distance.
        lastLocation = null;
        route = new JSONArray();
        btnStartStop.setText("Stop");
    }

    private void stopTrip() {
        long now = SystemClock.elapsedRealtime();
        // A trip stopped while standing still closes its open stop period, so that time counts as
        // paused.
        if (stoppedSince >= 0) {
            trip.pausedTimeInMilliSeconds += now - stoppedSince;
        }
        trip.elapsedTimeInMilliSeconds = now - startTime;
        trip.timeElapsed = hms(trip.elapsedTimeInMilliSeconds);
        trip.timeStop = hms(trip.pausedTimeInMilliSeconds);
        // E.g. 3,723,000 ms elapsed and 600,000 ms paused gives timeElapsed "01:02:03", timeStop
        // "00:10:00" and timeTravel "00:52:03".
        trip.timeTravel = hms(trip.elapsedTimeInMilliSeconds - trip.pausedTimeInMilliSeconds);
        trip.arrPoints = route.toString();
        trip.save();
        // Back to null, so the next press starts a new trip.
        trip = null;
        btnStartStop.setText("Start");
        showTrips();
    }

    private static String hms(long millis) {
        // Integer division drops the milliseconds; hours are not wrapped, so 90,000 s gives
        // "25:00:00".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The speed is shown whether or not a trip is recording.
        boolean metric = AppManager.getInstance().isMetric;
        txtSpeed.setText(String.format(Locale.US, "%.1f %s",
                metric ? UnitConverter.mpsToKmh(location.getSpeed()) : UnitConverter.mpsToMph(location.getSpeed()), metric ? "KM/H" : "MPH"));
        if (trip == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // A zero speed opens a stop period only if none is open, and a positive speed closes it
        // into pausedTimeInMilliSeconds, e.g. zero at 10,000 ms and moving at 25,000 ms adds
        // 15,000 ms.
        if (location.getSpeed() == 0 && stoppedSince < 0) {
            stoppedSince = now;
        } else if (location.getSpeed() > 0 && stoppedSince >= 0) {
            trip.pausedTimeInMilliSeconds += now - stoppedSince;
            stoppedSince = -1;
        }
        if (lastLocation != null) {
            // Adds the distance in metres between consecutive fixes.
            trip.distanceInMeters += location.distanceTo(lastLocation);
        }
        lastLocation = location;
        // maxSpeed stays in metres per second, as getSpeed gives it.
        trip.maxSpeed = Math.max(trip.maxSpeed, location.getSpeed());
        try {
            route.put(new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude()));
        } catch (JSONException e) {
            // A point that is not a number is left out of the route.
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
