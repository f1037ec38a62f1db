/*
 * Requests high-accuracy fused location updates once a Google API client connects. It also checks
 * the device location settings and asks the user through a system dialog when the check reports
 * they can be resolved. The context must be an Activity, since it is cast for the failure listener
 * and the dialog. Each batch of updates reaches onLocationChanged through the callback, carrying
 * its last location. The constructor calls start; stop removes the updates and then disconnects.
 */
package com.bradevo.gpsst.compassweather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

class GpsLocation implements LocationListener,
								GoogleApiClient.ConnectionCallbacks,
								GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Desired update interval in milliseconds; updates may come as often as FASTEST_INTERVAL, 1000
	 * ms.
	 */
	private static final long INTERVAL = 2000;
	private static final long FASTEST_INTERVAL = 1000;

	private final Context mContext;
	private final GoogleApiClient googleApiClient;
	/**
	 * Kept in a field so stopLocationUpdates can remove the same callback that was registered.
	 */
	private final LocationCallback callback;

	GpsLocation(Context context) {
		mContext = context;

		callback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				onLocationChanged(locationResult.getLastLocation());
			}
		};

		googleApiClient= new GoogleApiClient.Builder(mContext)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		start();
	}

	/**
	 * The permission lint check is suppressed, so location permission must be granted before the
	 * client connects.
	 */
	@SuppressLint("MissingPermission")
	private void startLocationUpdates() {
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(INTERVAL);
		locationRequest.setFastestInterval(FASTEST_INTERVAL);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		SettingsClient client = LocationServices.getSettingsClient(mContext);
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
		// The settings check runs asynchronously, and updates are requested below whatever its
		// outcome. Passing the activity ties the listener to it, so the listener is removed when
		// the activity stops.
		task.addOnFailureListener((Activity)mContext, new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				if (((ApiException) e).getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
					// Location settings are not satisfied, but this can be fixed
					// by showing the user a dialog.
					try {
						// Show the dialog by calling startResolutionForResult().
						ResolvableApiException resolvable = (ResolvableApiException) e;
						// Request code 1 identifies the dialog's result in the activity's
						// onActivityResult.
						resolvable.startResolutionForResult((Activity)mContext, 1);
					} catch (IntentSender.SendIntentException sendEx) {
						// Ignore the error.
					}
				}
			}
		});

		FusedLocationProviderClient fused = LocationServices.getFusedLocationProviderClient(mContext);
		// Results arrive on the looper of the thread that calls this method.
		fused.requestLocationUpdates(locationRequest, callback, Looper.myLooper());
	}

	private void stopLocationUpdates() {
		FusedLocationProviderClient fused = LocationServices.getFusedLocationProviderClient(mContext);
		fused.removeLocationUpdates(callback);
	}

	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {}

	@Override
	public void onProviderEnabled(String s) {}

	@Override
	public void onProviderDisabled(String s) {}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// Updates start only here or in start, once the client reports a connection.
		startLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int i) {}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {}

	public void start() {
		googleApiClient.connect();

		// connect does not wait for the connection; when the client is not yet connected,
		// onConnected starts the updates later.
		if (googleApiClient.isConnected())
			startLocationUpdates();
	}

	public void stop() {
		stopLocationUpdates();

		googleApiClient.disconnect();
	}
}
