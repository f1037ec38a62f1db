/*
 * Shows a compass and the last GPS position, and reapplies the saved settings whenever the screen
 * comes back into view. onCreate wires the compass to its arrow and azimuth views, and the
 * settings button opens SettingsActivity. onResume applies the theme, redraws the position, and
 * starts the sensors and GPS updates; onPause stops both. Each fix is stored in lastLocation and
 * passed to showPosition, which reads AppManager's north and coordinate choices at that moment.
 */
package com.bradevo.gpsst;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.bradevo.gpsst.utils.AppManager;
import com.bradevo.gpsst.utils.Compass;
import com.bradevo.gpsst.utils.UnitConverter;

import java.util.Locale;

/**
 * The compass: an arrow turned to north with the azimuth, the position, and the way into the
 * settings, whose north, theme and coordinate format it follows.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {
    private Compass compass;
    private LocationManager locationManager;
    private TextView txtPosition;
    private Location lastLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        compass = new Compass(this);
        compass.setArrowImageView(findViewById(R.id.imgCompass));
        // true makes Compass append the direction, e.g. "350° N".
        compass.setAzimuthTextView(findViewById(R.id.txtAzimuth), true);
        txtPosition = findViewById(R.id.txtPosition);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        // Read again here, so a return from the settings shows the new choices.
        SettingsActivity.applyTheme(this, findViewById(R.id.bgTheme));
        // Redraws the fix kept from before the pause, so a coordinate format or north choice
        // changed in the settings shows at once rather than at the next fix.
        showPosition();
        compass.start();
        // GPS fixes arrive at most about once a second, with no minimum distance, into
        // onLocationChanged; onPause removes this listener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        showPosition();
    }

    /**
     * The latest fix in the chosen format, and the declination there when true north is chosen.
     */
    private void showPosition() {
        // Until the first fix there is nothing to show or compute a declination from.
        if (lastLocation == null) {
            return;
        }
        double lat = lastLocation.getLatitude(), lng = lastLocation.getLongitude();
        // With true north chosen, Compass adds the field's declination at this position and time
        // to the magnetic heading; otherwise 0 leaves it magnetic.
        compass.setDeclination(AppManager.getInstance().isTrueNorth ? new GeomagneticField((float) lat, (float) lng,
                (float) lastLocation.getAltitude(), System.currentTimeMillis()).getDeclination() : 0);
        // Choice 1 gives decimal degrees, e.g. 48.858370 as "48.8584°"; choice 2 gives
        // UnitConverter's DMM form; any other value, including 0, gives DMS. Locale.US keeps a dot
        // as the decimal mark.
        switch (AppManager.getInstance().cordType) {
            case 1:
                txtPosition.setText(String.format(Locale.US, "%.4f°  %.4f°", lat, lng));
                break;
            case 2:
                txtPosition.setText(UnitConverter.convertCoordinateToDMM(lat) + "  " + UnitConverter.convertCoordinateToDMM(lng));
                break;
            default:
                txtPosition.setText(UnitConverter.convertLatitudeToDMS(lat) + "  " + UnitConverter.convertLongitudeToDMS(lng));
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
