/*
 * Shows the stored details of one recorded trip and draws its route on a Google map. onCreate
 * loads the Trip row named by the "id" extra, fills the summary labels through initInfo and asks
 * the map fragment for its map. onMapReady later parses the trip's points into arrPositions after
 * a 500 ms delay, then draws markers and a polyline and fits the camera. Until then mMap and
 * arrPositions are null, so the share, zoom, scale and centering code either checks for null or
 * runs inside try blocks. Sharing needs write-storage permission, and each camera stop recomputes
 * a scale label for the visible map width.
 */
package com.bradevo.gpsst.speedometer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.bradevo.gpsst.NVApplication;
import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.AppManager;
import com.bradevo.gpsst.utils.CustomTypefaceSpan;
import com.bradevo.gpsst.utils.JsonUtils;
import com.bradevo.gpsst.utils.Typefaces;
import com.bradevo.gpsst.utils.UnitConverter;

import java.io.ByteArrayOutputStream;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Registers itself both as the map-ready callback (through getMapAsync) and as the camera-idle
 * listener (in onMapReady).
 */
public class SMLibItemDetailActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    /**
     * Request code that lets onRequestPermissionsResult recognise the storage permission request
     * made by the share button.
     */
    private static final int REQUEST_CODE_STORAGE = 136;

    /**
     * Map container whose measured height is used as the viewport height when the camera is fitted
     * to the route.
     */
    private View layMap;
    private TextView txtDistance;
    private TextView txtTime;
    private TextView txtTravelTime;
    private TextView txtStopTime;
    private TextView txtAvgSpeed;
    private TextView txtMaxSpeed;
    private TextView txtMapDistance;
    /**
     * Label that shows the current map type; mapTypeClicked rewrites it on every switch.
     */
    private TextView btnMapType;

    /**
     * Loaded once in onCreate; when no row matches, the activity finishes before any view or map
     * is set up.
     */
    private Trip trip;

    /**
     * Route points parsed from trip.arrPoints; null until the delayed runnable in onMapReady runs.
     */
    private List<LatLng> arrPositions;

    private SupportMapFragment mapFragment;
    /**
     * Set by onMapReady or by the callback inside mapTypeClicked; null until the map is ready, so
     * callers either check it or catch the failure.
     */
    GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity_lib_item_detail);
        // Sends the SHOW_AD local broadcast on opening; onBackPressed sends it again on leaving.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

        if(getIntent() == null){
            finish();
            return;
        }

        if(getIntent().getExtras() == null){
            finish();
            return;
        }

        // getLong returns 0 when the "id" key is absent, and the query then runs with that value.
        final long id = getIntent().getExtras().getLong("id");
        // executeSingle yields the first matching row or null, which is checked next.
        trip = new Select().from(Trip.class).where("Id = ?", id).executeSingle();
        if(trip == null){
            finish();
            return;
        }

        layMap = findViewById(R.id.layMap);
        txtDistance = findViewById(R.id.txtDistance);
        txtTime = findViewById(R.id.txtTime);
        txtTravelTime = findViewById(R.id.txtTravelTime);
        txtStopTime = findViewById(R.id.txtStopTime);
        txtAvgSpeed = findViewById(R.id.txtAvgSpeed);
        txtMaxSpeed = findViewById(R.id.txtMaxSpeed);
        txtMapDistance = findViewById(R.id.txtMapDistance);
        btnMapType = findViewById(R.id.btnMapType);

        // Runs after every label is looked up, because initInfo writes into them and reads trip.
        initInfo();

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapLibDetail);
        // The map arrives later through onMapReady, so nothing below may assume mMap is set yet.
        mapFragment.getMapAsync(this);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Without permission this only requests it; onRequestPermissionsResult clicks
                    // the button again once the user grants it.
                    if (!hasPermission()) {
                        ActivityCompat.requestPermissions(SMLibItemDetailActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
                    } else {
                        // The snapshot is delivered asynchronously; if mMap is still null the call
                        // throws and the catch swallows it, so nothing is shared.
                        mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap snapshot) {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("image/png");
                                // A null Uri means the image could not be stored, and the share
                                // then carries only the text.
                                Uri uri = getImageUri(SMLibItemDetailActivity.this, snapshot);
                                if (uri != null) {
                                    share.putExtra(Intent.EXTRA_STREAM, uri);
                                }
                                share.putExtra(Intent.EXTRA_TEXT, shareInfo());
                                startActivity(Intent.createChooser(share, "Share"));
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        btnMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapTypeClicked();
            }
        });

        findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.zoomIn());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.zoomOut());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnCurrentLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerMap();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    /**
     * Builds the plain-text share body from the displayed speed and distance labels, adding the
     * start and end coordinates only when there are at least two points. The try block also covers
     * a null arrPositions, which simply leaves out the coordinates. timeElapsed must split into
     * three colon fields: "01:23:45" becomes "Elapsed Time 01h 23m 45s".
     */
    final String shareInfo(){
        String info = "Avg Speed " + txtAvgSpeed.getText() + "\n";
        info += "Max Speed " + txtMaxSpeed.getText() + "\n";

        try {
            if(arrPositions.size() > 1){
                LatLng start = arrPositions.get(0);
                LatLng end = arrPositions.get(arrPositions.size() - 1);
                info += "Start Lat " + UnitConverter.convertLatitudeToDMS(start.latitude) + " Lon " + UnitConverter.convertLongitudeToDMS(start.longitude) + "\n";
                info += "End Lat " + UnitConverter.convertLatitudeToDMS(end.latitude) + " Lon " + UnitConverter.convertLongitudeToDMS(end.longitude) + "\n";
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        String[] times = trip.timeElapsed.split(":");
        info += "Elapsed Time " + times[0] + "h " + times[1] + "m " + times[2] + "s\n";
        info += "Distance " + txtDistance.getText();

        return info;
    }

    /**
     * Inserts the bitmap into the shared image store through MediaStore with the title "Title" and
     * returns the content Uri, or null when insertImage reports failure by returning null.
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);

        if(path == null)
            return null;

        return Uri.parse(path);
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is currently granted to this activity.
     */
    final boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request is handled; it counts as granted when no entry in grantResults
        // is a denial.
        switch (requestCode) {
            case REQUEST_CODE_STORAGE:
                boolean granted = true;
                for (int res : grantResults){
                    if(res != PackageManager.PERMISSION_GRANTED){
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    // Re-running the share click repeats the permission check and, now that it
                    // passes, takes the snapshot.
                    findViewById(R.id.btnShare).performClick();
                }
                break;
        }
    }

    /**
     * Moves the camera to the device's current location at zoom 16. When the location layer is off
     * or has no fix, the exception is caught and the camera stays where it is.
     */
    private void centerMap(){
        try {
            LatLng latLng = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cycles the map type Normal → Satellite → Hybrid → Terrain → Normal and updates the button
     * label. If the map is not ready yet, it asks the fragment for it and calls itself again from
     * the callback. Any other map type matches no case and is left unchanged.
     */
    public void mapTypeClicked() {
        if(mMap == null){
            if(mapFragment == null ) return;
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    mapTypeClicked();
                }
            });
            return;
        }
        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                btnMapType.setText("Satellite");
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                btnMapType.setText("Hybrid");
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                btnMapType.setText("Standard");
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                btnMapType.setText("Terrain");
        }
    }

    /**
     * Fills the distance, speed and time labels from the trip in metric or imperial units. The
     * average speed is distance divided by the hours from smGetHours, forced to 0 when hours is 0
     * so there is no division by zero; for example 12.5 km over 0.5 h shows "25.0 KM/H". Each unit
     * suffix is shrunk and set in Arial through spans placed on the last characters of the string.
     */
    private void initInfo(){
        float hours = AppManager.getInstance().smGetHours(trip.elapsedTimeInMilliSeconds, trip.pausedTimeInMilliSeconds);
        if(AppManager.getInstance().isMetric){
            double kmDistance = UnitConverter.meterToKm(trip.distanceInMeters);
            SpannableString ssMeter = new SpannableString(String.format(Locale.US, "%.2f %s", kmDistance, "KM"));
            // Span covers the last two characters, the "KM" suffix; for "3.25 KM" (length 7) that
            // is indices 5 to 7.
            ssMeter.setSpan(new RelativeSizeSpan(0.5f), ssMeter.length() - 2, ssMeter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssMeter.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), ssMeter.length() - 2, ssMeter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtDistance.setText(ssMeter);

            double avgKmh = hours == 0 ? 0 : kmDistance/hours;
            final SpannableString ssAvgKmh = new SpannableString(String.format(Locale.US, "%.1f %s", avgKmh, "KM/H"));
            // Span covers the last four characters, the "KM/H" suffix.
            ssAvgKmh.setSpan(new RelativeSizeSpan(0.75f), ssAvgKmh.length() - 4, ssAvgKmh.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssAvgKmh.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), ssAvgKmh.length() - 4, ssAvgKmh.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAvgSpeed.setText(ssAvgKmh);

            double maxKmh = UnitConverter.mpsToKmh(trip.maxSpeed);
            final SpannableString ssMaxKmh = new SpannableString(String.format(Locale.US, "%.1f %s", maxKmh, "KM/H"));
            ssMaxKmh.setSpan(new RelativeSizeSpan(0.75f), ssMaxKmh.length() - 4, ssMaxKmh.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssMaxKmh.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), ssMaxKmh.length() - 4, ssMaxKmh.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMaxSpeed.setText(ssMaxKmh);

        }else{
            double mileDistance = UnitConverter.meterToMiles(trip.distanceInMeters);
            final SpannableString ssMeter = new SpannableString(String.format(Locale.US, "%.2f %s", mileDistance, "MIL"));
            // Span covers the last three characters, the "MIL" suffix.
            ssMeter.setSpan(new RelativeSizeSpan(0.5f), ssMeter.length() - 3, ssMeter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssMeter.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), ssMeter.length() - 3, ssMeter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtDistance.setText(ssMeter);

            double avgMph = hours == 0 ? 0 : mileDistance/hours;
            // "MPH" is three characters, so these spans start at length minus 3.
            final SpannableString ssAvgMph = new SpannableString(String.format(Locale.US, "%.1f %s", avgMph, "MPH"));
            ssAvgMph.setSpan(new RelativeSizeSpan(0.75f), ssAvgMph.length() - 3, ssAvgMph.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssAvgMph.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), ssAvgMph.length() - 3, ssAvgMph.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAvgSpeed.setText(ssAvgMph);

            double maxMph = UnitConverter.mpsToMph(trip.maxSpeed);
            final SpannableString ssMaxMph = new SpannableString(String.format(Locale.US, "%.1f %s", maxMph, "MPH"));
            ssMaxMph.setSpan(new RelativeSizeSpan(0.75f), ssMaxMph.length() - 3, ssMaxMph.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssMaxMph.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), ssMaxMph.length() - 3, ssMaxMph.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMaxSpeed.setText(ssMaxMph);
        }

        // The fixed span indices assume two-digit fields: "01h 23min 45sec" puts "h" at 2–3, "min"
        // at 6–9 and "sec" at 12–15. Wider or narrower fields would shift the spans onto the wrong
        // characters, and fewer than three fields throw.
        String[] times = trip.timeElapsed.split(":");
        SpannableString ssTime = new SpannableString(String.format(Locale.US, "%sh %smin %ssec", times[0], times[1], times[2]));
        ssTime.setSpan(new RelativeSizeSpan(0.5f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssTime.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssTime.setSpan(new RelativeSizeSpan(0.5f), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssTime.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssTime.setSpan(new RelativeSizeSpan(0.5f), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssTime.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtTime.setText(ssTime);

        // Stop time uses the same three-field layout and span positions as the elapsed time.
        times = trip.timeStop.split(":");
        SpannableString sstTimeStop = new SpannableString(String.format(Locale.US, "%sh %smin %ssec", times[0], times[1], times[2]));
        sstTimeStop.setSpan(new RelativeSizeSpan(0.5f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sstTimeStop.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sstTimeStop.setSpan(new RelativeSizeSpan(0.5f), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sstTimeStop.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sstTimeStop.setSpan(new RelativeSizeSpan(0.5f), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sstTimeStop.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtStopTime.setText(sstTimeStop);

        // Travel time uses the same three-field layout and span positions as the elapsed time.
        times = trip.timeTravel.split(":");
        SpannableString sstTimeTravel = new SpannableString(String.format(Locale.US, "%sh %smin %ssec", times[0], times[1], times[2]));
        sstTimeTravel.setSpan(new RelativeSizeSpan(0.5f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sstTimeTravel.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sstTimeTravel.setSpan(new RelativeSizeSpan(0.5f), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sstTimeTravel.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sstTimeTravel.setSpan(new RelativeSizeSpan(0.5f), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sstTimeTravel.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtTravelTime.setText(sstTimeTravel);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        // The camera-idle listener drives calcDistance, so the scale label updates after every pan
        // or zoom.
        mMap.setOnCameraIdleListener(this);

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        // The built-in location button is hidden; btnCurrentLocation does the same job through
        // centerMap.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (trip != null) {
            // Route drawing runs 500 ms later on the main thread; the camera fit reads
            // layMap.getHeight() at that moment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An empty or malformed point array throws here or on get(0) below. The
                        // outer catch then skips all drawing.
                        arrPositions = JsonUtils.toLatLngList(new JSONArray(trip.arrPoints));

                        // The start marker is blue and the end marker green; a single-point route
                        // puts both at the same place.
                        mMap.addMarker(new MarkerOptions().title("Star point").position(arrPositions.get(0)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                        mMap.addMarker(new MarkerOptions().title("End point").position(arrPositions.get(arrPositions.size() - 1)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

                        mMap.addPolyline(new PolylineOptions().addAll(arrPositions).width(6).color(Color.BLUE).visible(true));

                        // The bounds enclose every route point, so the fitted camera shows the
                        // whole track.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (LatLng latLng : arrPositions) {
                            builder.include(latLng);
                        }
                        LatLngBounds bounds = builder.build();


                            int width = getResources().getDisplayMetrics().widthPixels;
                            int height = layMap.getHeight();
                            // Padding is 12% of the screen width, truncated: a 1080 px wide screen
                            // gives 129 px.
                            int padding = (int) (width * 0.12);
                        try {
                            // The explicit width and height form of newLatLngBounds is used, so
                            // the fit uses these dimensions as the viewport.
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, 500 );
        }

        // No permission is requested here; without fine or coarse location the my-location layer
        // simply stays off.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onCameraIdle() {
        calcDistance();
    }

    /**
     * Measures the ground distance across the visible map along the latitude of its centre, from
     * the west edge to the east edge, with Location.distanceTo. In imperial mode it shows
     * whole-plus miles when the value truncates to at least 1, and feet otherwise. In metric mode
     * it shows metres up to 1000 and kilometres above that.
     */
    private void calcDistance() {
        try {
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
            double left = visibleRegion.latLngBounds.southwest.longitude;
            double right = visibleRegion.latLngBounds.northeast.longitude;

            Location centerLeft = new Location("left");
            centerLeft.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            centerLeft.setLongitude(left);

            Location centerRight = new Location("right");
            centerRight.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            centerRight.setLongitude(right);

            float xMeter = centerLeft.distanceTo(centerRight);

            if(!AppManager.getInstance().isMetric) {
                double xMile = UnitConverter.meterToMiles(xMeter);
                if ((int) xMile > 0) {
                    txtMapDistance.setText(String.format("%s miles", stringDistance(xMile)));
                } else {
                    txtMapDistance.setText(String.format(Locale.US, "%d feet", (int) UnitConverter.meterToFeet(xMeter)));
                }
            }else{
                if (xMeter <= 1000) {
                    txtMapDistance.setText(String.format(Locale.US, "%d m", (int) xMeter));
                } else {
                    txtMapDistance.setText(String.format("%s km", stringDistance(UnitConverter.meterToKm(xMeter))));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Formats with the device's default locale, at most two decimals rounded away from zero and no
     * grouping: 1234.561 becomes "1234.57" and 2.341 becomes "2.35".
     */
    private String stringDistance(double distance) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.UP);
        numberFormat.setGroupingUsed(false);
        return numberFormat.format(distance);
    }
}
