/*
 * Turns accelerometer and magnetic-field readings into a compass heading. Each sensor's readings
 * are smoothed into its own three-element vector. After any event, both vectors give a rotation
 * matrix whose azimuth, in degrees, is stored in bearing for callers to read. Listening starts in
 * the constructor, and stop and start pair to pause and resume it.
 */
package com.bradevo.gpsst.compassweather;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class CWCompass implements SensorEventListener
{
	/**
	 * Smoothing factor handed to Util.lowPassFilter for both sensors.
	 */
	private static final float ALPHA = 0.97f;

	private final SensorManager sensorManager;
	private Sensor sensorGravity;
	private Sensor sensorMagnetic;

	private final float[] gravity = new float[3];
	private final float[] geomagnetic = new float[3];
	private final float[] orientation = new float[3];
	private final float[] rotation = new float[9];
	private final float[] I = new float[9];

	float bearing;

	CWCompass(Context context) {
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

		sensorGravity = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorMagnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		start();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// The filter is given the previous vector, and its output is copied element by element
			// into the same final array.
			final float[] filtered = Util.lowPassFilter(event.values, gravity, ALPHA);
			gravity[0] = filtered[0];
			gravity[1] = filtered[1];
			gravity[2] = filtered[2];
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			final float[] filtered = Util.lowPassFilter(event.values, geomagnetic, ALPHA);
			geomagnetic[0] = filtered[0];
			geomagnetic[1] = filtered[1];
			geomagnetic[2] = filtered[2];
		}

		SensorManager.getRotationMatrix(rotation, I, gravity, geomagnetic);
		SensorManager.getOrientation(rotation, orientation);
		// orientation[0] is the azimuth in radians from -π to π, so bearing falls in -180 to 180;
		// for example, -π/2 gives -90.
		bearing = (float)Math.toDegrees(orientation[0]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void start() {
		if (sensorManager != null) {
			sensorManager.registerListener(this, sensorGravity, SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, sensorMagnetic, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this, sensorGravity);
			sensorManager.unregisterListener(this, sensorMagnetic);
		}
	}
}
