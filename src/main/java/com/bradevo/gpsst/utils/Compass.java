package com.bradevo.gpsst.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Magnetic heading from the accelerometer and magnetometer. It turns the arrow so that it points
 * north and writes the azimuth in degrees, with the compass direction when asked.
 */
public class Compass implements SensorEventListener {
    /**
     * Share of the previous reading kept by the low-pass filter.
     */
    private static final float ALPHA = 0.9f;
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final SensorManager sensorManager;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private boolean hasGravity, hasGeomagnetic;
    private ImageView arrowView;
    private TextView azimuthView;
    private boolean withDirection;
    /**
     * Degrees clockwise from north, 0 to 360.
     */
    protected float azimuth;
    /**
     * Degrees added to the magnetic heading: the declination when true north is shown.
     */
    private float declination;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setArrowImageView(ImageView arrowView) {
        this.arrowView = arrowView;
    }

    public void setAzimuthTextView(TextView azimuthView, boolean withDirection) {
        this.azimuthView = azimuthView;
        this.withDirection = withDirection;
    }

    public void setDeclination(float declination) {
        this.declination = declination;
    }

    public void start() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            hasGravity = filter(event.values, gravity, hasGravity);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            hasGeomagnetic = filter(event.values, geomagnetic, hasGeomagnetic);
        }
        if (hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotation, orientation);
            azimuth = ((float) Math.toDegrees(orientation[0]) + declination + 720) % 360;
            showAzimuth();
        }
    }

    /**
     * The first reading is taken as it is; later ones are smoothed into it.
     */
    private static boolean filter(float[] input, float[] output, boolean seeded) {
        for (int i = 0; i < 3; i++) {
            output[i] = seeded ? ALPHA * output[i] + (1 - ALPHA) * input[i] : input[i];
        }
        return true;
    }

    protected void showAzimuth() {
        if (arrowView != null) {
            arrowView.setRotation(-azimuth);
        }
        if (azimuthView != null) {
            String text = String.format(Locale.US, "%d°", Math.round(azimuth) % 360);
            azimuthView.setText(withDirection ? text + " " + direction(azimuth) : text);
        }
    }

    /**
     * One of eight 45° sectors centred on the directions, e.g. 350 and 10 are both N.
     */
    public static String direction(float azimuth) {
        return DIRECTIONS[(int) ((azimuth + 22.5f) / 45f) % 8];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
