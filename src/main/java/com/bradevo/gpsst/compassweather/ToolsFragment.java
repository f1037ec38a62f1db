/*
 * Shows a compass, the GPS position, speed and altitude, weather and a date and time clock on one
 * screen. onAttach keeps the context and onViewCreated finds the views and builds the compass and
 * GPS listeners. onResume checks the location permission, restores the saved modes and starts the
 * compass, and onPause stops both listeners. Each GPS fix updates the static currentLocation and
 * the geomagnetic field, saves the coordinates, then refreshes the signal bars, the address and
 * the weather. The weather reply fills the weather, speed and altitude widgets. The static mode
 * flags and the coordinates are also saved in AppManager.persistentData.
 */
package com.bradevo.gpsst.compassweather;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.AppManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ToolsFragment extends Fragment {
    /**
     * Read once, when the class is loaded, from the default time zone of that moment.
     */
    public static final String zoneId = TimeZone.getDefault().getID();
    /**
     * Static and public, so every instance shares it. It is read by the compass callback on each
     * sensor event, loaded from the "trueNorth" preference in onResume and set by the two north
     * buttons.
     */
    public static boolean isTrueNorth;
    /**
     * Only picks the "metric" or "imperial" argument of the weather request. The speed and
     * altitude units shown come from the unit strings in the weather reply.
     */
    private static boolean isMetricUnits;
    /**
     * Latest GPS fix, shared by all instances because it is static. It is null until the first
     * fix, which getWeather checks before use.
     */
    public static Location currentLocation;
    /**
     * Set in onAttach. It is used to build the compass and GPS listeners, the dialogs and the
     * package-name resource lookups.
     */
    private Context mContext;
    // Compass widget
    private GpsLocation gpsLocation;
    private CWCompass compass;
    private ImageView compassView;
    private TextView compassDirection;
    private TextView compassAccuracy;
    /**
     * End angle of the last dial animation, kept as the negative of the last bearing, possibly
     * moved by a whole turn just before it is used. It starts at 0, so the first animation turns
     * from north.
     */
    private float currentDegree = 0;
    /**
     * Null until the first fix. It is rebuilt on each fix from that fix's latitude, longitude,
     * altitude and the current time, and its declination turns a magnetic bearing into a true one.
     */
    private GeomagneticField geomagneticField;
    // Compass and units mode
    private RelativeLayout magneticNorthButton;
    private RelativeLayout trueNorthButton;
    private ImageView magneticNorthButtonBg;
    private ImageView trueNorthButtonBg;
    private RelativeLayout metricUnitsButton;
    private RelativeLayout imperialUnitsButton;
    private ImageView metricUnitsButtonBg;
    private ImageView imperialUnitsButtonBg;
    // Location widget
    private TextView locationLatitude;
    private TextView locationLongitude;
    private TextView locationCourseOverGround;
    private TextView speed;
    private TextView speedUnit;
    private TextView locationAltitude;
    private TextView locationAltitudeUnit;
    // Weather widget
    private TextView weatherLocation;
    private ImageView weatherIcon;
    private TextView weatherTemperature;
    private TextView weatherTemperatureUnit;
    private TextView weatherTemperatureMax;
    private TextView weatherTemperatureMin;
    // Date and time widget
    private TextClock date;
    private TextClock time;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.cw_fragment_tools, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each mode button's background image is looked up inside that button, so the buttons must
        // be found first.
        compassView = view.findViewById(R.id.compass);
        compassDirection = view.findViewById(R.id.compass_direction);
        compassAccuracy = view.findViewById(R.id.accuracy);

        magneticNorthButton = view.findViewById(R.id.magnetic_north_button);
        trueNorthButton = view.findViewById(R.id.true_north_button);
        magneticNorthButtonBg = magneticNorthButton.findViewById(R.id.magnetic_north_button_bg);
        trueNorthButtonBg = trueNorthButton.findViewById(R.id.true_north_button_bg);
        metricUnitsButton = view.findViewById(R.id.metric_units_button);
        imperialUnitsButton = view.findViewById(R.id.imperial_units_button);
        metricUnitsButtonBg = metricUnitsButton.findViewById(R.id.metric_units_button_bg);
        imperialUnitsButtonBg = imperialUnitsButton.findViewById(R.id.imperial_units_button_bg);

        locationLatitude = view.findViewById(R.id.latitude);
        locationLongitude = view.findViewById(R.id.longitude);
        locationCourseOverGround = view.findViewById(R.id.course_over_ground);
        speed = view.findViewById(R.id.speed);
        speedUnit = view.findViewById(R.id.speed_unit);
        locationAltitude = view.findViewById(R.id.altitude);
        locationAltitudeUnit = view.findViewById(R.id.altitude_unit);

        weatherLocation = view.findViewById(R.id.weather_widget_location);
        weatherIcon = view.findViewById(R.id.weather_widget_icon);
        weatherTemperature = view.findViewById(R.id.weather_widget_temperature);
        weatherTemperatureUnit = view.findViewById(R.id.weather_widget_temperature_unit);
        weatherTemperatureMax = view.findViewById(R.id.weather_widget_temperature_max);
        weatherTemperatureMin = view.findViewById(R.id.weather_widget_temperature_min);

        date = view.findViewById(R.id.date);
        time = view.findViewById(R.id.time);

        // The superclass handler runs first, and the code below then reads and rewrites the
        // bearing it inherits from CWCompass.
        compass = new CWCompass(mContext) {
            @Override
            public void onSensorChanged(SensorEvent event) {
                super.onSensorChanged(event);
                // Until a fix has built geomagneticField, true-north mode shows the magnetic
                // bearing. The normalizing step maps any value from -360 upward into [0, 360). For
                // example, 355 plus 12 of declination gives 367, which becomes 7, and -4 becomes
                // 356.
                if (geomagneticField != null && isTrueNorth) {
                    // Correct for magnetic declination
                    bearing += geomagneticField.getDeclination();
                }
                // Adjust bearing
                bearing = (bearing + 360) % 360;
                compassDirection.setText(Util.formatDirection(mContext, bearing));
                // The dial turns to the negative of the bearing so its north mark stays on north
                // as the device turns. The pivot is the view's centre, and each animation starts
                // from the previous end angle, moved a whole turn where that makes the way shorter,
                // so passing north turns the dial a little and not almost a full turn.
                if (currentDegree + bearing > 180) {
                    currentDegree -= 360;
                } else if (currentDegree + bearing < -180) {
                    currentDegree += 360;
                }
                RotateAnimation rotateAnimation = new RotateAnimation(
                        currentDegree,
                        -bearing,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                // Each sensor event starts a fresh 210 ms animation that begins at the previous
                // target angle. setFillAfter keeps the dial at its end angle, so the next start
                // matches what is on screen.
                rotateAnimation.setDuration(210);
                rotateAnimation.setFillAfter(true);
                compassView.startAnimation(rotateAnimation);
                // Stored so the next event can pick the shorter way from here.
                currentDegree = -bearing;
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // The list of sensor types whose accuracy is shown is rebuilt on every call. The
                // uncalibrated types are added only on API levels 18 and 26 and above, where those
                // constants exist.
                List<Integer> sensors = new ArrayList<Integer>() {{
                    add(Sensor.TYPE_MAGNETIC_FIELD);
                    add(Sensor.TYPE_ACCELEROMETER);
                }};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    sensors.add(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sensors.add(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED);
                }
                // Accuracy changes from any other sensor are ignored. Unreliable, low, medium and
                // high map to plus or minus 10, 5, 3 and 1 degrees. Any other status value shows
                // "N/A".
                if (sensors.contains(sensor.getType())) {
                    switch (accuracy) {
                        case SensorManager.SENSOR_STATUS_UNRELIABLE:
                            compassAccuracy.setText(String.format(getString(R.string.plus_minus_degrees_placeholder), 10));
                            break;
                        case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                            compassAccuracy.setText(String.format(getString(R.string.plus_minus_degrees_placeholder), 5));
                            break;
                        case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                            compassAccuracy.setText(String.format(getString(R.string.plus_minus_degrees_placeholder), 3));
                            break;
                        case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                            compassAccuracy.setText(String.format(getString(R.string.plus_minus_degrees_placeholder), 1));
                            break;
                        default:
                            compassAccuracy.setText("N/A");
                    }
                }
            }
        };
        // The compass must exist before onResume calls compass.start(). The GPS listener is built
        // here but is started only when onResume finds the permission granted.
        initGPSLocation();
        setUpDateTimeWidget();
        setCompassAndUnitsModeOnClick();
    }

    /**
     * Each fix sets currentLocation before anything else, because the signal, address and weather
     * updates that follow all read it. Those updates run in that order on every fix.
     */
    private void initGPSLocation() {
        gpsLocation = new GpsLocation(mContext) {
            @Override
            public void onLocationChanged(Location location) {
                currentLocation = location;
                // GeomagneticField takes floats, so the coordinates are narrowed. The current
                // clock time is the date used for the field model.
                geomagneticField = new GeomagneticField(
                        (float) currentLocation.getLatitude(),
                        (float) currentLocation.getLongitude(),
                        (float) currentLocation.getAltitude(),
                        System.currentTimeMillis()
                );
                // Any exception while saving is swallowed, so the widget updates below still run.
                try {
                    // Save current location
                    AppManager.persistentData.edit().putString("latitude", String.valueOf(currentLocation.getLatitude())).apply();
                    AppManager.persistentData.edit().putString("longitude", String.valueOf(currentLocation.getLongitude())).apply();
                    AppManager.persistentData.edit().putString("altitude", String.valueOf(currentLocation.getAltitude())).apply();
                } catch (Exception ignored) {
                }
                // Update gps signal
                updateGpsSignal(getView());
                // Update address and location
                updateLocationAndAddress();
                // Make weather request
                getWeather();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both listeners exist by now because onViewCreated builds them before the fragment can
        // resume.
        compass.stop();
        gpsLocation.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the fragment has no activity, the permission check is skipped. The saved modes are
        // still restored and the compass still starts.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Only coarse location is checked, but both coarse and fine location are requested,
            // with request code 0. PermissionUtil calls exactly one of the four callbacks below.
            PermissionUtil.checkPermission(activity, permission.ACCESS_COARSE_LOCATION, new PermissionUtil.PermissionAskListener() {
                @Override
                public void onNeedPermission() {
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION},
                            0
                    );
                }

                @Override
                public void onPermissionPreviouslyDenied() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    alertDialogBuilder.setMessage("Location permissions are needed to use the app. Allow access?");
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("Allow", (dialog, which) -> {
                        ActivityCompat.requestPermissions(
                                activity,
                                new String[]{permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION},
                                0
                        );
                        dialog.cancel();
                    }).setNegativeButton("Close app", (dialog, which) -> {
                        dialog.cancel();
                        activity.finish();
                    });
                    alertDialogBuilder.create().show();
                }

                @Override
                public void onPermissionDisabled() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    alertDialogBuilder.setMessage("Location permissions are needed to use the app. Allow access?");
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("Open Settings", (dialog, which) -> {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                        dialog.cancel();
                    }).setNegativeButton("Close app", (dialog, which) -> {
                        dialog.cancel();
                        activity.finish();
                    });
                    alertDialogBuilder.create().show();
                }

                @Override
                public void onPermissionGranted() {
                    // Initialize GpsLocation if missing, otherwise start it
                    if (gpsLocation == null) {
                        initGPSLocation();
                    } else {
                        gpsLocation.start();
                    }
                }
            });
        }
        // Both modes default to true and are reloaded on every resume, so the buttons show the
        // saved state even if another instance changed the static flags. The drawables and colours
        // used are the same ones the click handlers set.
        isTrueNorth = AppManager.persistentData.getBoolean("trueNorth", true);
        isMetricUnits = AppManager.persistentData.getBoolean("metricUnits", true);
        if (isTrueNorth) {
            trueNorthButtonBg.setImageResource(R.drawable.cw_true_north_button_active);
            magneticNorthButtonBg.setImageResource(R.drawable.cw_magnetic_north_button);
            ((TextView) trueNorthButton.findViewById(R.id.true_north_button_title)).setTextColor(Color.WHITE);
            ((TextView) magneticNorthButton.findViewById(R.id.magnetic_north_button_title)).setTextColor(getResources().getColor(R.color.textColorGray));
        } else {
            magneticNorthButtonBg.setImageResource(R.drawable.cw_magnetic_north_button_active);
            trueNorthButtonBg.setImageResource(R.drawable.cw_true_north_button);
            ((TextView) magneticNorthButton.findViewById(R.id.magnetic_north_button_title)).setTextColor(Color.WHITE);
            ((TextView) trueNorthButton.findViewById(R.id.true_north_button_title)).setTextColor(getResources().getColor(R.color.textColorGray));
        }
        if (isMetricUnits) {
            metricUnitsButtonBg.setImageResource(R.drawable.cw_metric_units_button_active);
            imperialUnitsButtonBg.setImageResource(R.drawable.cw_imperial_units_button);
            ((TextView) metricUnitsButton.findViewById(R.id.metric_units_button_title)).setTextColor(Color.WHITE);
            ((TextView) imperialUnitsButton.findViewById(R.id.imperial_units_button_title)).setTextColor(getResources().getColor(R.color.textColorGray));
        } else {
            imperialUnitsButtonBg.setImageResource(R.drawable.cw_imperial_units_button_active);
            metricUnitsButtonBg.setImageResource(R.drawable.cw_metric_units_button);
            ((TextView) imperialUnitsButton.findViewById(R.id.imperial_units_button_title)).setTextColor(Color.WHITE);
            ((TextView) metricUnitsButton.findViewById(R.id.metric_units_button_title)).setTextColor(getResources().getColor(R.color.textColorGray));
        }
        // The compass starts whatever the permission outcome, since it needs no location.
        compass.start();
    }

    /**
     * Maps the fix's accuracy radius in metres to five bars, gps_signal_0 to gps_signal_4, each
     * set to cw_signal_1 (lit) or cw_signal_0 by name lookup. Up to 15 lights 5 bars, up to 25
     * lights 4, up to 35 lights 3, up to 50 lights 2, up to 80 lights 1, and above 80 lights none.
     * For example, 30 m lights bars 0 to 2. A location with no accuracy reports 0, so it shows all
     * five bars.
     */
    private void updateGpsSignal(View view) {
        float accuracy = currentLocation.getAccuracy();
        if (accuracy <= 15) {
            for (int i = 0; i < 5; i++) {
                ((ImageView) view.findViewById(getResources().getIdentifier("gps_signal_" + i, "id", mContext.getPackageName())))
                        .setImageResource(getResources().getIdentifier("cw_signal_1", "drawable", mContext.getPackageName()));
            }
        } else if (accuracy <= 25) {
            // Four lit bars: 0 to 3 are lit and bar 4 is cleared.
            for (int i = 0; i < 4; i++) {
                ((ImageView) view.findViewById(getResources().getIdentifier("gps_signal_" + i, "id", mContext.getPackageName())))
                        .setImageResource(getResources().getIdentifier("cw_signal_1", "drawable", mContext.getPackageName()));
            }
            ((ImageView) view.findViewById(getResources().getIdentifier("gps_signal_4", "id", mContext.getPackageName())))
                    .setImageResource(getResources().getIdentifier("cw_signal_0", "drawable", mContext.getPackageName()));
        } else if (accuracy <= 35) {
            // Three lit bars: 0 to 2 are lit and 3 to 4 are cleared.
            for (int i = 0; i < 3; i++) {
                ((ImageView) view.findViewById(getResources().getIdentifier("gps_signal_" + i, "id", mContext.getPackageName())))
                        .setImageResource(getResources().getIdentifier("cw_signal_1", "drawable", mContext.getPackageName()));
            }
            for (int i = 3; i < 5; i++) {
                ((ImageView) view.findViewById(getResources().getIdentifier("gps_signal_" + i, "id", mContext.getPackageName())))
                        .setImageResource(getResources().getIdentifier("cw_signal_0", "drawable", mContext.getPackageName()));
            }
        } else if (accuracy <= 50) {
            // Two lit bars: 0 and 1 are lit and 2 to 4 are cleared.
            for (int i = 0; i < 2; i++) {
                ((ImageView) view.findViewById(getResources().getIdentifier("gps_signal_" + i, "id", mContext.getPackageName())))
                        .setImageResource(getResources().getIdentifier("cw_signal_1", "drawable", mContext.getPackageName()));
            }
            for (int i = 2; i < 5; i++) {
                ((ImageView) view.findViewById(getResources().getIdentifier("gps_signal_" + i, "id", mContext.getPackageName())))
                        .setImageResource(getResources().getIdentifier("cw_signal_0", "drawable", mContext.getPackageName()));
            }
        } else if (accuracy <= 80) {
            // One lit bar: bars 1 to 4 are cleared, then bar 0 is lit.
            for (int i = 1; i < 5; i++) {
                ((ImageView) view.findViewById(getResources().getIdentifier("gps_signal_" + i, "id", mContext.getPackageName())))
                        .setImageResource(getResources().getIdentifier("cw_signal_0", "drawable", mContext.getPackageName()));
            }
            ((ImageView) view.findViewById(getResources().getIdentifier("gps_signal_0", "id", mContext.getPackageName())))
                    .setImageResource(getResources().getIdentifier("cw_signal_1", "drawable", mContext.getPackageName()));
        } else {
            // Accuracy worse than 80 m, or NaN, reaches this branch and clears every bar.
            for (int i = 0; i < 5; i++) {
                ((ImageView) view.findViewById(getResources().getIdentifier("gps_signal_" + i, "id", mContext.getPackageName())))
                        .setImageResource(getResources().getIdentifier("cw_signal_0", "drawable", mContext.getPackageName()));
            }
        }
    }

    /**
     * A fix whose provider string is "FIXED" shows "N/A" for its position, course and address and
     * saves "0.0" coordinates. Any other fix is shown in degrees, minutes and seconds and its
     * address is looked up.
     */
    private void updateLocationAndAddress() {
        try {
            BottomAppBarActivity activity = (BottomAppBarActivity)getActivity();
            if (currentLocation.getProvider().equals("FIXED")) {
                locationLatitude.setText("N/A");
                locationLongitude.setText("N/A");
                locationCourseOverGround.setText("N/A");
                if (activity != null) {
                    activity.updateAddress("N/A");
                }
                AppManager.persistentData.edit().putString("latitude", "0.0").putString("longitude", "0.0").apply();
            } else {
                // The seconds within the degree are taken with % 3600, and minutes and seconds are
                // truncated, not rounded. For example, -33.8688 gives "S", then 121927.68 seconds,
                // 3127.68 within the degree, so 33 degrees, 52 minutes and 7 seconds.
                double lat = currentLocation.getLatitude();
                String latDir = lat >= 0 ? "N" : "S";
                double latAbs = Math.abs(lat);
                double latSecs = latAbs * 3600;
                double latSecsInDegree = latSecs % 3600;
                int latDeg = Math.abs((int)lat);
                int mins = (int) (latSecsInDegree / 60);
                int secs = (int) (latSecsInDegree % 60);
                double lng = currentLocation.getLongitude();
                String lngDir = lng >= 0 ? "E" : "W";
                double lngAbs = Math.abs(lng);
                double lngSecs = lngAbs * 3600;
                double lngSecsInDegree = lngSecs % 3600;
                int lngDeg = Math.abs((int)lng);
                int lngMins = (int) (lngSecsInDegree / 60);
                int lngSecsInMinute = (int) (lngSecsInDegree % 60);
                // This overwrites the coordinates already saved in onLocationChanged with the same
                // values, as doubles turned into strings.
                AppManager.persistentData.edit().putString("latitude", String.valueOf(lat)).putString("longitude", String.valueOf(lng)).apply();
                locationLatitude.setText(String.format(getString(R.string.lat_lng_placeholder), latDeg, mins, secs, latDir));
                locationLongitude.setText(String.format(getString(R.string.lat_lng_placeholder), lngDeg, lngMins, lngSecsInMinute, lngDir));
                // The course is truncated to whole degrees, and an empty string fills the
                // placeholder's second argument.
                locationCourseOverGround.setText(String.format(getString(R.string.compass_direction_placeholder), (int) currentLocation.getBearing(), ""));
                // The address lookup runs asynchronously on the lat and lng strings. Its callback
                // uses the activity captured above and skips the update if that activity was null.
                new AddressRequest.AsyncAddress(new AddressRequest.AsyncResponse() {
                    @Override
                    public void processFinish(String address) {
                        if (activity != null) {
                            activity.updateAddress(address);
                        }
                    }
                }).execute(String.valueOf(lat), String.valueOf(lng));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called on each fix and by both unit buttons. It returns early before the first fix. The
     * units argument follows isMetricUnits, and the callback saves the two raw JSON strings before
     * filling the widgets.
     */
    private void getWeather() {
        if (currentLocation == null) {
            return;
        }
        new WeatherRequest.AsyncWeather(weatherData -> {
            AppManager.persistentData.edit().putString("jsonCurrentWeather", weatherData.get("jsonCurrentWeather")).apply();
            AppManager.persistentData.edit().putString("jsonForecast", weatherData.get("jsonForecast")).apply();
            setUpWeatherAndSpeedAltitudeWidgets(weatherData);
        }).execute(String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude()), isMetricUnits ? "metric" : "imperial");
    }

    /**
     * Every value comes from the weather reply map by key. The speed and altitude use the current
     * fix but take their units from the reply, so they switch only after a new reply arrives.
     */
    private void setUpWeatherAndSpeedAltitudeWidgets(HashMap<String, String> weatherData) {
        weatherLocation.setText(weatherData.get("location"));
        weatherLocation.setSelected(true);
        // The reply's icon name is resolved as a drawable in this package. A name that doesn't
        // exist resolves to 0.
        weatherIcon.setImageResource(getResources().getIdentifier(weatherData.get("icon"), "drawable", mContext.getPackageName()));
        weatherTemperature.setText(weatherData.get("temperature"));
        weatherTemperatureUnit.setText(weatherData.get("temperatureUnit"));
        weatherTemperatureMax.setText(String.format(getString(R.string.temperature_max_placeholder), weatherData.get("temperatureMax")));
        weatherTemperatureMin.setText(String.format(getString(R.string.temperature_min_placeholder), weatherData.get("temperatureMin")));
        // US symbols keep the decimal separator a dot in every locale. "#.#" keeps at most one
        // decimal and drops a trailing zero.
        final DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
        // Speed is in m/s. For "km/h" it is multiplied by 3.6, so 10 gives 36. Any other unit
        // string is treated as mph with a factor of 2.23693629, so 10 gives 22.4.
        if (weatherData.get("speedUnit").equals("km/h")) {
            speed.setText(decimalFormat.format(currentLocation.getSpeed() * 3.6));
        } else {
            speed.setText(decimalFormat.format(currentLocation.getSpeed() * 2.23693629));
        }
        speedUnit.setText(weatherData.get("speedUnit"));
        // For "m" the altitude is shown rounded as it is. Any other unit string is converted to
        // feet, so 100 m gives 328.
        if (weatherData.get("altitudeUnit").equals("m")) {
            locationAltitude.setText(String.valueOf(Math.round(currentLocation.getAltitude())));
        } else {
            locationAltitude.setText(String.valueOf(Math.round(currentLocation.getAltitude() * 3.2808399)));
        }
        locationAltitudeUnit.setText(weatherData.get("altitudeUnit"));
    }

    /**
     * TextClock uses the 24-hour pattern when the system is set to 24-hour time and the 12-hour
     * pattern otherwise. The two date patterns differ only in padding the day to two digits.
     */
    private void setUpDateTimeWidget() {
        date.setTypeface(ResourcesCompat.getFont(mContext, R.font.arial));
        date.setFormat12Hour("EEE, MMM d, yyyy");
        date.setFormat24Hour("EEE, MMM dd, yyyy");

        time.setTypeface(ResourcesCompat.getFont(mContext, R.font.arial));
        time.setFormat12Hour("h:mm:ss a");
        time.setFormat24Hour("HH:mm:ss");
    }

    /**
     * Each handler sets the static flag, saves it and swaps which button is highlighted. A north
     * change takes effect at the next sensor event, because onSensorChanged reads isTrueNorth each
     * time.
     */
    private void setCompassAndUnitsModeOnClick() {
        magneticNorthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTrueNorth = false;
                AppManager.persistentData.edit().putBoolean("trueNorth", isTrueNorth).apply();
                magneticNorthButtonBg.setImageResource(R.drawable.cw_magnetic_north_button_active);
                trueNorthButtonBg.setImageResource(R.drawable.cw_true_north_button);
                ((TextView) magneticNorthButton.findViewById(R.id.magnetic_north_button_title)).setTextColor(Color.WHITE);
                ((TextView) trueNorthButton.findViewById(R.id.true_north_button_title)).setTextColor(getResources().getColor(R.color.textColorGray));
            }
        });
        trueNorthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTrueNorth = true;
                AppManager.persistentData.edit().putBoolean("trueNorth", isTrueNorth).apply();
                trueNorthButtonBg.setImageResource(R.drawable.cw_true_north_button_active);
                magneticNorthButtonBg.setImageResource(R.drawable.cw_magnetic_north_button);
                ((TextView) trueNorthButton.findViewById(R.id.true_north_button_title)).setTextColor(Color.WHITE);
                ((TextView) magneticNorthButton.findViewById(R.id.magnetic_north_button_title)).setTextColor(getResources().getColor(R.color.textColorGray));
            }
        });
        metricUnitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMetricUnits = true;
                AppManager.persistentData.edit().putBoolean("metricUnits", isMetricUnits).apply();
                // A null 12-hour pattern makes TextClock use the 24-hour pattern in both system
                // modes, so metric always shows 24-hour time.
                time.setFormat12Hour(null);
                time.setFormat24Hour("HH:mm:ss");
                metricUnitsButtonBg.setImageResource(R.drawable.cw_metric_units_button_active);
                imperialUnitsButtonBg.setImageResource(R.drawable.cw_imperial_units_button);
                ((TextView) metricUnitsButton.findViewById(R.id.metric_units_button_title)).setTextColor(Color.WHITE);
                ((TextView) imperialUnitsButton.findViewById(R.id.imperial_units_button_title)).setTextColor(getResources().getColor(R.color.textColorGray));
                // The weather is fetched again so that temperature, speed and altitude switch to
                // the new units. This does nothing before the first fix.
                getWeather();
            }
        });
        imperialUnitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMetricUnits = false;
                AppManager.persistentData.edit().putBoolean("metricUnits", isMetricUnits).apply();
                // A null 24-hour pattern makes TextClock use the 12-hour pattern in both system
                // modes, so imperial always shows 12-hour time.
                time.setFormat12Hour("h:mm:ss a");
                time.setFormat24Hour(null);
                imperialUnitsButtonBg.setImageResource(R.drawable.cw_imperial_units_button_active);
                metricUnitsButtonBg.setImageResource(R.drawable.cw_metric_units_button);
                ((TextView) imperialUnitsButton.findViewById(R.id.imperial_units_button_title)).setTextColor(Color.WHITE);
                ((TextView) metricUnitsButton.findViewById(R.id.metric_units_button_title)).setTextColor(getResources().getColor(R.color.textColorGray));
                // The weather is fetched again so that temperature, speed and altitude switch to
                // the new units. This does nothing before the first fix.
                getWeather();
            }
        });
    }
}
