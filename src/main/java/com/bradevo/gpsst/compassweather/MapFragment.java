/*
 * Shows a Google map centred on the device with a flat arrow marker that follows the device's
 * position and compass heading, plus buttons that cycle the map type and recentre the camera. The
 * view is inflated first and the embedded map is requested asynchronously. onMapReady then places
 * the marker, builds the compass and GPS listeners, and wires the buttons. onResume checks
 * location permission through PermissionUtil and starts both listeners, and onPause stops them.
 * The GPS callback updates the shared location, the declination source and the marker, and sends
 * each reverse-geocoded address to the hosting BottomAppBarActivity, while map type and last
 * coordinates come from AppManager.persistentData when nothing live exists.
 */
package com.bradevo.gpsst.compassweather;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.hardware.SensorEvent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.AppManager;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener{

    /**
     * Static, so the last fix outlives this fragment instance; it stays null until the first GPS
     * callback, which the try blocks in onMapReady and moveCamera rely on to fall back to saved
     * coordinates.
     */
    private static Location currentLocation;
    private RelativeLayout mapMode;
    private GoogleMap map;
    private Marker marker;
    /**
     * Holds a GoogleMap map-type constant (NORMAL 1, SATELLITE 2, TERRAIN 3, HYBRID 4); although
     * static, onMapReady overwrites it from the saved "mapMode" value before any use.
     */
    private static int mode = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Set in onAttach and used for the dialogs, the compass and GPS helpers, and the package name
     * in the settings intent.
     */
    private Context mContext;
    private TextView mapModeTitle;
    private ImageButton myLocation;
    /**
     * Rebuilt on each new position so the declination read by the compass callback matches where
     * the device is.
     */
    private GeomagneticField geomagneticField;
    private CWCompass compass;
    private GpsLocation gpsLocation;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.cw_fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        mapMode = view.findViewById(R.id.map_mode);
        mapModeTitle = view.findViewById(R.id.map_mode_title);
        myLocation = view.findViewById(R.id.my_location);

        // Initialize the SupportMapFragment and request notification
        // when the map is ready to be used.
        if (this.getFragmentManager() != null) {
            // The map fragment sits inside this fragment's layout, so it is found through the
            // child manager; getMapAsync later calls onMapReady, which creates the marker, compass
            // and GPS listener.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null)
                mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Both are made in onMapReady, so they are missing when the tab is left before that.
        if (compass != null) {
            compass.stop();
        }
        if (gpsLocation != null) {
            gpsLocation.stop();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Null when the fragment is detached; the permission step is then skipped, but the compass
        // start below still runs.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Because this check runs on every resume, a grant made in the system dialog or in
            // settings is picked up the next time the fragment resumes.
            PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION,
                    new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onNeedPermission() {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied() {
                            //Show a dialog explaining permission and then request permission.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setMessage("Location permissions are needed to use the app. Allow access?");
                            // Not cancelable, so the user must choose between requesting again and
                            // closing the activity.
                            builder.setCancelable(false);
                            builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                                    Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                                    dialog.cancel();
                                }
                            }).setNegativeButton("Close app", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    activity.finish();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }

                        @Override
                        public void onPermissionDisabled() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setMessage("Location permissions are needed to use the app. Allow access?");
                            builder.setCancelable(false);
                            builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Opens this app's details page in system settings, since
                                    // after a lasting denial the system dialog is not shown;
                                    // NO_HISTORY and EXCLUDE_FROM_RECENTS keep that screen out of
                                    // the back stack and the recents list.
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                    dialog.cancel();
                                }
                            }).setNegativeButton("Close app", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    activity.finish();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            // gpsLocation is only created in onMapReady, so on a resume before the
                            // map is ready this throws and is swallowed, and updates begin on a
                            // later resume.
                            try {
                                gpsLocation.start();
                            } catch (Exception e) {/*No GPS capability. Do nothing.*/}
                        }
                    });
        }

        // The same holds for compass: a null reference or a missing sensor is caught, and the
        // arrow then just does not rotate.
        try {
            compass.start();
        } catch (Exception e){/*No magnetic field capability. Do nothing.*/}
    }

    /**
     * The lint warning is suppressed because permission is requested in onResume rather than
     * checked here.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        mode = AppManager.persistentData.getInt("mapMode", GoogleMap.MAP_TYPE_NORMAL);   //Normal mode by default
        map.setMapType(mode);
        setMapModeTitle();

        // The built-in location button and map compass are off because this fragment supplies its
        // own recentre button and arrow marker.
        map.setMyLocationEnabled(true);
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
        moveCamera();

        // north arrow
        Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cw_north_arrow);
        // Shrinks the arrow to 35 percent with truncation, so a 100 by 60 pixel bitmap becomes 35
        // by 21; filter false means no smoothing while scaling.
        Bitmap scaled = Bitmap.createScaledBitmap(arrowBitmap, (int)(0.35*arrowBitmap.getWidth()), (int)(0.35*arrowBitmap.getHeight()), false);

        // While currentLocation is still null, getLatitude throws and the catch places the marker
        // at the saved coordinates; missing saved values default to "0", which puts it at 0,0.
        try {
            marker = map.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(scaled))
                    .position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                    .flat(true));
            // GeomagneticField takes latitude, longitude, altitude in metres and time in
            // milliseconds; only its declination is used here.
            geomagneticField = new GeomagneticField((float) currentLocation.getLatitude(), (float) currentLocation.getLongitude(),
                    (float) currentLocation.getAltitude(), System.currentTimeMillis());
        } catch (Exception e) {
            // No current location yet: fall back to the last saved location
            double latitude = Double.valueOf(AppManager.persistentData.getString("latitude", "0"));
            double longitude = Double.valueOf(AppManager.persistentData.getString("longitude", "0"));
            double altitude = Double.valueOf(AppManager.persistentData.getString("altitude", "0"));
            marker = map.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(scaled))
                    .position(new LatLng(latitude, longitude))
                    .flat(true));
            geomagneticField = new GeomagneticField((float) latitude, (float) longitude,
                    (float) altitude, System.currentTimeMillis());
        }

        compass = new CWCompass(mContext) {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // The superclass computes bearing from the sensors; this override then corrects it
                // and applies it to the marker.
                super.onSensorChanged(event);

                // adjust for true north
                if (geomagneticField != null && ToolsFragment.isTrueNorth)
                    bearing += geomagneticField.getDeclination();

                bearing = (bearing + 360) % 360;
                // Rotation is measured from map north, so subtracting the heading and adding the
                // camera bearing keeps the arrow matched to a rotated map; heading 90 with an
                // unrotated camera gives -90.
                marker.setRotation(-bearing + map.getCameraPosition().bearing);
            }
        };

        gpsLocation = new GpsLocation(mContext) {
            @Override
            public void onLocationChanged(Location location) {
                // Stored in the static field so moveCamera and a later onMapReady start from the
                // newest fix.
                currentLocation = location;
                final double latitude = currentLocation.getLatitude();
                final double longitude = currentLocation.getLongitude();

                geomagneticField = new GeomagneticField((float) latitude, (float) longitude,
                        (float) currentLocation.getAltitude(), System.currentTimeMillis());
                marker.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));

                // Each fix starts a new reverse-geocoding task, and its result arrives through
                // processFinish.
                AddressRequest.AsyncAddress asyncTask = new AddressRequest.AsyncAddress(new AddressRequest.AsyncResponse() {
                    @Override
                    public void processFinish(String output) {
                        try {
                            // getActivity is null once the fragment is detached, and the cast
                            // throws under any other host activity; in both cases the address is
                            // not updated.
                            final BottomAppBarActivity parentActivity = (BottomAppBarActivity) getActivity();
                            if (parentActivity != null) {
                                parentActivity.updateAddress(output);
                            }
                            } catch (Exception e) {/*No results. Do nothing*/}
                    }
                });
                asyncTask.execute(String.valueOf(latitude), String.valueOf(longitude));
            }
        };

        // update map type with each click
        mapMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the four map types: 1 to 2, 2 to 3, 3 to 4, and 4 % 4 + 1 back to 1; a
                // stored 0 would also go to 1.
                mode = (mode % 4) + 1;
                map.setMapType(mode);
                setMapModeTitle();
                // Saved so the next onMapReady restores the same type.
                AppManager.persistentData.edit().putInt("mapMode", mode).apply();
            }
        });

        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveCamera();
            }
        });
    }

    /**
     * Centres on the live fix if there is one, otherwise on the saved coordinates, at zoom 18; if
     * the saved strings fail to parse it returns without moving the camera.
     */
    private void moveCamera(){
        LatLng position;
        try {
            position = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        } catch (Exception e) {
            try{
                double latitude = Double.valueOf(AppManager.persistentData.getString("latitude", "0"));
                double longitude = Double.valueOf(AppManager.persistentData.getString("longitude", "0"));
                position = new LatLng(latitude, longitude);
            } catch (Exception ee) { return; }
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 18f));
    }

    @Override
    public void onCameraMoveStarted(int i) { /*Not used*/ }

    /**
     * Only the four cycled types set text; any other mode value leaves the previous title showing.
     */
    private void setMapModeTitle(){
        switch (mode) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mapModeTitle.setText(R.string.map_mode_normal);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mapModeTitle.setText(R.string.map_mode_satellite);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mapModeTitle.setText(R.string.map_mode_terrain);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mapModeTitle.setText(R.string.map_mode_hybrid);
                break;
        }
    }
}
