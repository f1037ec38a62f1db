/*
 * Shows a Google map with a live readout of the device position, the clock, and the coordinates of
 * the point under the map centre. Location fixes from the network and GPS providers flow through
 * update into the accuracy, speed and altitude labels. Each camera idle takes the centre as
 * targetLocation and refreshes the three coordinate formats, the scale distance and a
 * reverse-geocoded address fetched in the background. onResume starts the compass, a one-second
 * clock loop and location updates, and onPause stops all three. The metric and imperial buttons
 * share a selected state that update and calcDistance read to pick units, and mMap stays null
 * until onMapReady, so most handlers that use it test for null first.
 */
package com.bradevo.gpsst.li;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.bradevo.gpsst.NVApplication;
import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.Typefaces;
import com.bradevo.gpsst.utils.UnitConverter;
import com.bradevo.gpsst.widgets.GridView;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * onMapReady registers the fragment only as the camera-idle listener; the move-started, move and
 * cancel callbacks below just write debug log lines.
 */
public class LIMapFragment extends Fragment implements  OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener {
    /**
     * Clock patterns: localFormat renders in the zone of the DateTime it formats, while gmtFormat
     * forces UTC, so the two labels differ by the device's offset; dateFormat prints
     * day.month.year.
     */
    private final DateTimeFormatter localFormat = DateTimeFormat.forPattern("HH:mm:ss");
    private final DateTimeFormatter gmtFormat = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.yyyy");

    private LICompass compass;
    private View layCompass;
    private ImageView btnCompass;
    private TextView localTimeTextView;
    private TextView gmtTimeTextView;
    private TextView dateTextView;
    private TextView azimuthTextView;
    private TextView latDmsTextView;
    private TextView lonDmsTextView;
    private TextView latDTextView;
    private TextView lonDTextView;
    private TextView latDmTextView;
    private TextView lonDmTextView;
    private GridView gridView;
    private TextView txtDistance;
    private ImageButton btnMetric;
    private ImageButton btnImperial;

    private RelativeLayout layAddress;
    private TextView lblAddress;
    private ImageButton btnArrow;
    private TextView lblAlt;
    private TextView accurTxt;
    private TextView lblSpeed;
    private TextView txtHeading;

    private Handler handler;

    /**
     * Map point under the camera centre, set on each camera idle; it is null until the first idle,
     * and while null the coordinate labels show placeholders.
     */
    private LatLng targetLocation;

    private GoogleMap mMap;
    private LocationManager locationManager;
    /**
     * Newest fix from either provider, or the last known GPS fix seeded in requestLocationUpdates;
     * it may be null, which update tolerates and centerMap works around.
     */
    private Location currentLocation;
    private Geocoder geocoder;

    /**
     * Set false when the permission dialog is denied; the next requestLocationUpdates call then
     * resets it to true and skips that one attempt, so the resume that follows the dialog does not
     * ask again at once.
     */
    private boolean locationPermissionAllowed = true;
    /**
     * Latched true by the first fix that arrives after the map is ready, so the camera jumps to
     * the user only once per fragment instance and later fixes leave the user's panning alone.
     */
    private boolean isMapCentered = false;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.li_map_fragment, container, false);

        try {
            // Initialises the Maps SDK before any map object is used; failures are only printed so
            // the rest of the screen still builds.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        layCompass = view.findViewById(R.id.layCompass);
        btnCompass = view.findViewById(R.id.btnCompass);
        txtHeading = view.findViewById(R.id.txtHeading);

        localTimeTextView = view.findViewById(R.id.localTimeTextView);
        gmtTimeTextView = view.findViewById(R.id.gmtTimeTextView);
        dateTextView = view.findViewById(R.id.dateTextView);
        azimuthTextView = view.findViewById(R.id.azimuthTextView);
        latDmsTextView = view.findViewById(R.id.latDmsTextView);
        lonDmsTextView = view.findViewById(R.id.lonDmsTextView);
        latDTextView = view.findViewById(R.id.latDTextView);
        lonDTextView = view.findViewById(R.id.lonDTextView);
        latDmTextView = view.findViewById(R.id.latDmTextView);
        lonDmTextView = view.findViewById(R.id.lonDmTextView);
        txtDistance = view.findViewById(R.id.txtDistance);
        gridView = view.findViewById(R.id.gridView);
        btnMetric = view.findViewById(R.id.btnMetric);
        btnImperial = view.findViewById(R.id.btnImperial);

        layAddress = view.findViewById(R.id.layAddress);
        lblAddress = view.findViewById(R.id.lblAddress);
        btnArrow = view.findViewById(R.id.btnArrow);
        lblAlt = view.findViewById(R.id.lblAlt);
        accurTxt = view.findViewById(R.id.accurTxt);
        lblSpeed = view.findViewById(R.id.lblSpeed);
        // Both readouts use the bold typeface looked up through Typefaces by the font name
        // resource.
        lblAlt.setTypeface(Typefaces.get(getActivity(), getString(R.string.font_arial_bold)));
        lblSpeed.setTypeface(Typefaces.get(getActivity(), getString(R.string.font_arial_bold)));

        // Waits for the first layout pass, because the positions and widths read below are zero
        // before it.
        btnArrow.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                // The listener removes itself so it runs only once; removeGlobalOnLayoutListener
                // is the older name used below Jelly Bean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    btnArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    btnArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Slides the address panel left until only the arrow button plus 10 px shows; e.g.
                // x 0, panel width 600 and arrow width 80 give addressX -510. This is the
                // collapsed position the arrow later restores.
                addressX = layAddress.getX() - layAddress.getWidth() + btnArrow.getWidth() + 10;
                layAddress.setX(addressX);
            }
        });

        // Toggles the panel: when selected it moves right by its width minus the arrow width minus
        // 50 dp, e.g. from -510 with 50 dp at 150 px to -140, and when deselected it animates back
        // to addressX, each over 500 ms.
        btnArrow.setOnClickListener(v -> {
            showAd();
            btnArrow.setSelected(!btnArrow.isSelected());

            if (btnArrow.isSelected())
                layAddress.animate().x(layAddress.getX() + layAddress.getWidth() - btnArrow.getWidth() - dpToPx(50)).setDuration(500);
            else
                layAddress.animate().x(addressX).setDuration(500);
        });

        // The unit buttons behave as a radio pair; after a switch both the fix readout and the
        // scale text are redrawn in the new units, and update ignores a null currentLocation.
        btnMetric.setOnClickListener(v -> {
            showAd();
            btnMetric.setSelected(true);
            btnImperial.setSelected(false);
            update(currentLocation);
            calcDistance();
        });

        btnImperial.setOnClickListener(v -> {
            showAd();
            btnMetric.setSelected(false);
            btnImperial.setSelected(true);
            update(currentLocation);
            calcDistance();
        });

        // Metric is the default, and update and calcDistance treat anything not metric as
        // imperial.
        btnMetric.setSelected(true);

        // Sends the camera centre, not the device position, as a maps place link in a new SMS.
        view.findViewById(R.id.smsButton).setOnClickListener(v -> {
            if (mMap == null)
                return;

            // send sms
            LatLng position = mMap.getCameraPosition().target;

            // Locale.US keeps a dot as decimal separator and %f gives six decimals, e.g. 51.5
            // becomes 51.500000, so the link ends in 51.500000,-0.120000.
            String lat = String.format(Locale.US, "%f", position.latitude).replace(",", ".");
            String lng = String.format(Locale.US, "%f", position.longitude).replace(",", ".");
            String body = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, lng);

            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("sms_body", body);

            // Starting the activity throws when no app handles the SMS type, and that case is
            // reported by a toast.
            try{
                startActivity(sendIntent);
            }catch(Exception e){
                Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG).show();
            }
        });

            // Same link as the SMS button, offered through a chooser to any app that accepts plain
            // text.
            view.findViewById(R.id.shareButton).setOnClickListener(v ->
            {
                if(mMap == null)
                    return;

                // send location info to other apps
                LatLng position = mMap.getCameraPosition().target;

                String lat = String.format(Locale.US, "%f", position.latitude).replace(",", ".");
                String lng = String.format(Locale.US, "%f", position.longitude).replace(",", ".");
                String body = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, lng);

                Intent intent=new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(intent, "Share Location"));
            });

            view.findViewById(R.id.gridButton).setOnClickListener(v ->
            {
                showAd();
                gridView.toggleShowOnlyTarget();
            });

            view.findViewById(R.id.mapModeButton).setOnClickListener(v ->
            {
                showAd();
                changeMapType();
            });

            view.findViewById(R.id.myLocationButton).setOnClickListener(v -> {
                showAd();
                centerMap();
            });

            // The compass overlay is hidden with INVISIBLE, so it keeps its layout space.
            btnCompass.setOnClickListener(v ->
        {
            btnCompass.setSelected(!btnCompass.isSelected());
            layCompass.setVisibility(btnCompass.isSelected() ? View.VISIBLE : View.INVISIBLE);
        });

        // LICompass writes into the arrow image, azimuth and heading labels; it is started and
        // stopped with the fragment's resume and pause.
        compass = new LICompass(getActivity());
        compass.setArrowImageView(view.findViewById(R.id.compassImageView));
        compass.setAzimuthTextView(azimuthTextView);
        compass.setHeadingTextView(txtHeading);

        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        // The map is a child fragment in the layout; getMapAsync calls onMapReady later, so mMap
        // is null until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        return view;
    }

    /**
     * Scales dp by densityDpi over the 160 dpi baseline; e.g. 50 dp at 480 dpi gives 150 px.
     */
    public float dpToPx(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float px = dp * ((float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    @Override
    public void onResume() {
        super.onResume();
        compass.start();
        startTimer();
        // The manager is fetched on each resume before requestLocationUpdates, which relies on it.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();
    }

    /**
     * Returns true only when neither the GPS nor the network provider is enabled; a provider whose
     * check throws counts as disabled.
     */
    public boolean checkLocationServiceAvailability(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return !gps_enabled && !network_enabled;
    }

    @Override
    public void onPause() {
        // Teardown mirrors onResume, so no clock callbacks or location listeners keep running
        // while paused.
        stopTimer();
        compass.stop();
        cancelLocationUpdates();
        super.onPause();
    }

    /**
     * Builds the camera centre coordinates plus the address label text, omitting the address when
     * the geocoder placeholder is shown.
     */
    private String shareInfo() {
        LatLng position = mMap.getCameraPosition().target;
        String info;

        info =    "LAT: " + position.latitude + " LNG: "
                + position.longitude + "\n";

        if (!lblAddress.getText().toString().contentEquals("Sorry no results found")) {
            info += lblAddress.getText();
        }
        return info;
    }

    /**
     * Falls back to the map's own location layer when no fix is stored; if neither gives a
     * location the exception is caught and the camera stays put. 16 is the zoom level it animates
     * to.
     */
    private void centerMap() {
        try {
            if (currentLocation == null)
                currentLocation = mMap.getMyLocation();

            LatLng position = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestLocationUpdates() {
        if (!locationPermissionAllowed) {
            locationPermissionAllowed = true;
            return;
        }

        // Asks only for fine location when neither permission is held; the result arrives in
        // onRequestPermissionsResult with code 777, which re-runs this method on a grant.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 777);
            return;
        }

        // With every provider off, offers to open the system location settings instead of
        // registering listeners.
        if (checkLocationServiceAvailability(getContext()))
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setMessage("Please enable Location Services!");
            alertDialogBuilder.setPositiveButton("Enable",
                (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(intent);
                });

            alertDialogBuilder.setNegativeButton("Cancel", null);
            alertDialogBuilder.show();

            return;
        }

        // Network fixes arrive at most once a second and only after 10 m of movement.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, networkLocationListener);
        }

        // GPS needs fine location. With coarse alone, only the network provider gives fixes.
        boolean fineLocation = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (fineLocation && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // GPS uses a 10 ms interval and no distance threshold, so every GPS fix is delivered.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 0, gpsLocationListener);
        }

        // Seeds currentLocation with the last GPS fix, which may be null; with coarse permission
        // alone it is cleared to null.
        currentLocation = fineLocation ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;

        // Turns on the location layer when the map already exists; otherwise onMapReady does it.
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
        }
    }

    private void cancelLocationUpdates() {
        // Without either permission no listener could have been registered, so there is nothing to
        // remove.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationManager.removeUpdates(gpsLocationListener);
        locationManager.removeUpdates(networkLocationListener);
    }

    private void startTimer() {
        // Each resume creates a fresh Handler on the calling main thread to drive the clock.
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Reposts itself every second until stopTimer removes it, so the labels tick while the
     * fragment is resumed.
     */
    private final Runnable timerRunnable = new Runnable() {
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    private void updateTimes() {
        // All three labels are derived from this one instant, so local time, UTC time and date
        // always agree with each other.
        DateTime dateTime = new DateTime();

        localTimeTextView.setText(dateTime.toString(localFormat));
        gmtTimeTextView.setText(dateTime.toString(gmtFormat));
        dateTextView.setText(dateTime.toString(dateFormat));
    }

    /**
     * Ignores null, so the unit buttons can call it before any fix has arrived.
     */
    private void update(Location location) {
        if (location == null)
            return;

        double accuracy = location.getAccuracy();
        double altitude = location.getAltitude();
        double speed = location.getSpeed();

        // Metric shows metres and km/h; the else branch converts through UnitConverter to feet and
        // mph.
        if (btnMetric.isSelected()) {
            accurTxt.setText(String.format(Locale.US, "GPS ACCUR +/- %.1fM", accuracy));
            lblSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToKmh(speed)), "KMH"));
            lblAlt.setText(getSpannableString(String.format(Locale.US, "%.1f", altitude), "M"));
        } else {
            accurTxt.setText(String.format(Locale.US, "GPS ACCUR +/- %.1fF", UnitConverter.meterToFeet(accuracy)));
            lblSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToMph(speed)), "MPH"));
            lblAlt.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.meterToFeet(altitude)), "F"));
        }
    }

    /**
     * Appends the unit and shrinks it to 75 % in grey; e.g. 12.3 and KMH give a 7-character string
     * whose spans cover indices 4 to 7.
     */
    private SpannableString getSpannableString(String sText, String sUnit) {
        SpannableString spr = new SpannableString(sText + sUnit);
        spr.setSpan(new RelativeSizeSpan(0.75f), sText.length(), sText.length() + sUnit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spr.setSpan(new ForegroundColorSpan(Color.parseColor("#a9a9a9")),
                sText.length(), sText.length() + sUnit.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spr;
    }

    /**
     * Refreshes the three coordinate notations for targetLocation; each shows --:-- while it is
     * null.
     */
    private void updateLocation() {
        updateDmsTextViews();
        updateDTextViews();
        updateDmTextViews();
    }

    private void updateDmsTextViews() {
        if (targetLocation == null) {
            latDmsTextView.setText("--:--");
            lonDmsTextView.setText("--:--");
        } else {
            latDmsTextView.setText(UnitConverter.convertLatitudeToDMS(targetLocation.latitude));
            lonDmsTextView.setText(UnitConverter.convertLongitudeToDMS(targetLocation.longitude));
        }
    }

    private void updateDTextViews() {
        if (targetLocation == null) {
            latDTextView.setText("--:--");
            lonDTextView.setText("--:--");
        } else {
            // Decimal degrees with six places and a degree sign, formatted with a dot separator.
            latDTextView.setText(String.format(Locale.US, "%f\u00B0", targetLocation.latitude));
            lonDTextView.setText(String.format(Locale.US, "%f\u00B0", targetLocation.longitude));
        }
    }

    private void updateDmTextViews() {
        if (targetLocation == null) {
            latDmTextView.setText("--:--");
            lonDmTextView.setText("--:--");
        } else {
            latDmTextView.setText(UnitConverter.convertCoordinateToDMM(targetLocation.latitude));
            lonDmTextView.setText(UnitConverter.convertCoordinateToDMM(targetLocation.longitude));
        }
    }

    /**
     * Called once the map is ready; the map's own my-location button is disabled because the
     * fragment's button recentres instead, and rotate gestures are turned off.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnCameraIdleListener(this);

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Without a location permission the location layer stays off; requestLocationUpdates
        // enables it after a later grant.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which is fine location, the single permission
        // requested above.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermissionAllowed = true;
            requestLocationUpdates();
        } else {
            locationPermissionAllowed = false;
        }

    }

    /**
     * Both listeners store the newest fix, center the map on the first one once the map is ready,
     * and refresh the readouts.
     */
    private LocationListener networkLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;

            // mMap must exist before centring; fixes that arrive earlier leave isMapCentered
            // false, so the first fix after onMapReady does the centring.
            if (currentLocation != null && !isMapCentered && mMap != null) {
                isMapCentered = true;
                centerMap();
            }

            update(location);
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
    };

    /**
     * Same logic as the network listener; whichever provider delivers next overwrites
     * currentLocation.
     */
    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;

            if (currentLocation != null && !isMapCentered && mMap != null) {
                isMapCentered = true;
                centerMap();
            }

            update(currentLocation);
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
    };

    @Override
    public void onCameraMoveStarted(int reason) {
        // Debug-only logging of why the camera moved.
        if (reason == REASON_GESTURE) {
            Log.d("MapCamera", "The user gestured on the map.");
        } else if (reason == REASON_API_ANIMATION) {
            Log.d("MapCamera", "The user tapped something on the map.");
        } else if (reason == REASON_DEVELOPER_ANIMATION) {
            Log.d("MapCamera", "The app moved the camera.");
        }
    }

    @Override
    public void onCameraMove() {
        Log.d("MapCamera", "The camera is moving");
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.d("MapCamera", "Camera movement canceled.");
    }

    @Override
    public void onCameraIdle() {
        // The camera centre drives everything below: the address lookup, the coordinate labels and
        // the scale text.
        targetLocation = mMap.getCameraPosition().target;
        getAddress();
        updateLocation();
        calcDistance();
    }

    /**
     * Computes a scale value: the east-west span of the visible bounds at the centre latitude,
     * divided by 5. A 6000 m wide view gives 1200 m, shown as 1.2 km; a 5000 m view gives exactly
     * 1000 m, shown as 1000 m.
     */
    private void calcDistance() {
        if(mMap == null)
            return;

        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

        double left = visibleRegion.latLngBounds.southwest.longitude;
        double right = visibleRegion.latLngBounds.northeast.longitude;

        Location centerLeft = new Location("left");
        centerLeft.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
        centerLeft.setLongitude(left);

        Location centerRight = new Location("right");
        centerRight.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
        centerRight.setLongitude(right);

        // a fifth of the visible map width
        float distance = centerLeft.distanceTo(centerRight) / 5;

        // Imperial shows miles once the segment reaches a whole mile and truncated feet below
        // that; metric shows whole metres up to 1000 and km above.
        if (!btnMetric.isSelected()) {
            if ((int) UnitConverter.meterToMiles(distance) > 0)
                txtDistance.setText(String.format("%s miles", stringDistance(UnitConverter.meterToMiles(distance))));
            else
                txtDistance.setText(String.format(Locale.US, "%d feet", (int) UnitConverter.meterToFeet(distance)));
        } else if (distance <= 1000.0f) {
            txtDistance.setText(String.format(Locale.US, "%d m", (int) distance));
        } else {
            txtDistance.setText(String.format("%s km", stringDistance(UnitConverter.meterToKm(distance))));
        }
    }

    /**
     * Formats with at most two decimals, rounded up, without grouping, in the default locale; e.g.
     * 1.231 becomes 1.24 and 1.2 stays 1.2.
     */
    private String stringDistance(double distance) {
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setRoundingMode(RoundingMode.UP);
        formatter.setGroupingUsed(false);

        return formatter.format(distance);
    }

    private void changeMapType() {
        if (mMap == null)
            return;

        // Cycles normal, hybrid, satellite, terrain and back to normal; any other type is left
        // unchanged.
        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
        }
    }

    /**
     * Gate for the address lookup: it is false while a GetAddressTask runs, so camera idles in
     * that time start no new lookup, and only the running task's result is shown.
     */
    private boolean loadAddress = true;
    /**
     * Collapsed x of the address panel, computed after the first layout pass.
     */
    float addressX = 0f;

    /**
     * Reverse-geocodes one latitude and longitude pair off the main thread into a single display
     * string; errors and empty results become the fixed placeholder text.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {
        @Override
        protected String doInBackground(Double... params) {

            // Checked first so the label says the device is offline instead of showing the
            // no-result message.
            if (!isOnline())
                return "No Internet Connection";

            try {
                // Only the single best match is requested.
                List<Address> listAddresses = geocoder.getFromLocation(params[0], params[1], 1);

                if (null != listAddresses && listAddresses.size() > 0) {
                    Address address = listAddresses.get(0);
                    String sReturnedAddress = "";

                    String street = address.getAddressLine(0);
                    String state = address.getAdminArea();
                    String area = address.getLocality();
                    String country = address.getCountryName();
                    String postCode = address.getPostalCode();

                    // Parts are joined in the order street, state, locality, country, postal code.
                    // Null or empty parts are skipped, and so is an Unnamed Road street.
                    if (street != null && street.length() > 0 && !street.contentEquals("Unnamed Road")) {
                        sReturnedAddress += street;
                        sReturnedAddress += ", ";
                    }

                    if (state != null && state.length() > 0) {
                        sReturnedAddress += state;
                        sReturnedAddress += ", ";
                    }

                    if (area != null && area.length() > 0) {
                        sReturnedAddress += area;
                        sReturnedAddress += ", ";
                    }

                    if (country != null && country.length() > 0) {
                        sReturnedAddress += country;
                        sReturnedAddress += ", ";
                    }

                    if (postCode != null && postCode.length() > 0) {
                        sReturnedAddress += postCode;
                        sReturnedAddress += ", ";
                    }

                    // Drops the trailing comma and space; e.g. parts A and B build "A, B, ", and
                    // removing the last two characters gives "A, B".
                    if (sReturnedAddress.length() > 0)
                        sReturnedAddress = sReturnedAddress.substring(0, sReturnedAddress.length() - 2);
                    else
                        sReturnedAddress = "Sorry no results found";

                    return sReturnedAddress;
                } else {
                    return "Sorry no results found";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "Sorry no results found";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Re-opens the gate on the main thread, so the next camera idle can start a lookup.
            loadAddress = true;

            if (lblAddress != null)
                lblAddress.setText(result);
        }
    }

    private void getAddress() {
        if (loadAddress) {
            loadAddress = false;

            // Runs on the thread pool executor so the lookup does not queue behind other
            // AsyncTasks on the default serial executor.
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetLocation.latitude, targetLocation.longitude);
        }
    }

    /**
     * True when the active network is connected or connecting; having no active network counts as
     * offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =(ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Sends a local broadcast with the SHOW_AD action, which only receivers registered with
     * LocalBroadcastManager in the same process get.
     */
    private void showAd() {
        // send broadcast to show ad
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }
}
