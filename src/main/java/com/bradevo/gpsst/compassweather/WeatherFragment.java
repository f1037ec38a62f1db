/*
 * Shows current weather for the device's position and keeps it refreshed while the screen is
 * visible. onViewCreated binds the views and fires one weather request for the last known or saved
 * coordinates. onResume checks location permission and, once it is granted, starts a GpsLocation
 * whose every fix triggers a new weather request and an address lookup. Weather results come back
 * through WeatherRequest.AsyncWeather into setWeather, which fills the views and saves the raw
 * JSON that WeatherRequest later reads back as its cache. onPause stops the location updates that
 * onResume started.
 */
package com.bradevo.gpsst.compassweather;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.AppManager;

import java.util.HashMap;

public class WeatherFragment extends Fragment {
	/**
	 * Captured in onAttach and used for fonts, resources, dialogs and the package name; it is only
	 * assigned there, so the view setup below relies on onAttach having run first.
	 */
	private Context mContext;
	private TextView weatherLocation, weatherDateTimeUpdated, weatherDescription, weatherTemperature, weatherTemperatureMax, weatherTemperatureMin,
			weatherWind, weatherDirection, weatherHumidity, weatherPressure, weatherSunrise, weatherSunset;
	private TextClock weatherDateTimeCurrent;
	private ImageView weatherIcon;

	/**
	 * Created in onViewCreated and then started or stopped by onResume and onPause, so
	 * onViewCreated must run before either lifecycle call touches it.
	 */
	private GpsLocation gpsLocation;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.cw_fragment_weather, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		weatherLocation = view.findViewById(R.id.weather_location);
		weatherDateTimeCurrent = view.findViewById(R.id.weather_date_time_current);
		weatherDateTimeUpdated = view.findViewById(R.id.weather_date_time_updated);
		weatherIcon = view.findViewById(R.id.weather_icon);
		weatherDescription = view.findViewById(R.id.weather_description);
		weatherTemperature = view.findViewById(R.id.weather_temperature);
		weatherTemperatureMax = view.findViewById(R.id.weather_temperature_max);
		weatherTemperatureMin = view.findViewById(R.id.weather_temperature_min);
		weatherWind = view.findViewById(R.id.weather_wind);
		weatherDirection = view.findViewById(R.id.weather_direction);
		weatherHumidity = view.findViewById(R.id.weather_humidity);
		weatherPressure = view.findViewById(R.id.weather_pressure);
		weatherSunrise = view.findViewById(R.id.weather_sunrise);
		weatherSunset = view.findViewById(R.id.weather_sunset);

		// Only the live clock gets the font here; its display pattern is chosen in onResume from
		// the units setting.
		weatherDateTimeCurrent.setTypeface(ResourcesCompat.getFont(mContext, R.font.arial));

		// Each fix from GpsLocation starts two independent background tasks: a weather fetch that
		// ends in setWeather and an address lookup that ends in the host activity.
		gpsLocation = new GpsLocation(mContext) {
			@Override
			public void onLocationChanged(Location location) {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();

				// Units are read from the metricUnits preference on every fix, defaulting to
				// metric, so a change of setting applies from the next location update.
				new WeatherRequest.AsyncWeather(new WeatherRequest.AsyncResponse() {
					@Override
					public void processFinish(HashMap<String, String> result) {
						setWeather(result);
					}
				}).execute(String.valueOf(location.getLatitude()),
						String.valueOf(location.getLongitude()),
						AppManager.persistentData.getBoolean("metricUnits", true) ? "metric" : "imperial");

				new AddressRequest.AsyncAddress(new AddressRequest.AsyncResponse() {
					@Override
					public void processFinish(String result) {
						try {
							// The host is cast to BottomAppBarActivity; if it is another type the
							// exception is swallowed, and if it is detached the null check skips
							// the call, so in both cases the address is dropped.
							BottomAppBarActivity activity = (BottomAppBarActivity) getActivity();
							if (activity != null)
								activity.updateAddress(result);
						} catch (Exception ignore) {}
					}
				}).execute(String.valueOf(latitude),
						String.valueOf(longitude));
			}
		};

		// Coordinates come from ToolsFragment.currentLocation when reading it succeeds; if it
		// throws, for example because it is still null, the last saved latitude and longitude
		// strings are used instead.
		String latitude, longitude;
		try {
			latitude = String.valueOf(ToolsFragment.currentLocation.getLatitude());
			longitude = String.valueOf(ToolsFragment.currentLocation.getLongitude());
		} catch (Exception ignore) {
			latitude = AppManager.persistentData.getString("latitude", null);
			longitude = AppManager.persistentData.getString("longitude", null);
		}

		// This first request shows weather before any fix arrives; WeatherRequest may answer it
		// from the saved JSON if that copy is still fresh.
		new WeatherRequest.AsyncWeather(new WeatherRequest.AsyncResponse() {
			@Override
			public void processFinish(HashMap<String, String> result) {
				setWeather(result);
			}
		}).execute(latitude, longitude, AppManager.persistentData.getBoolean("metricUnits", true) ? "metric" : "imperial");
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the updates started in onResume, so no fixes, and hence no new network requests,
		// arrive while the fragment is paused.
		gpsLocation.stop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Metric units pair with a 24-hour pattern and imperial with a 12-hour pattern with AM/PM;
		// the other pattern is set to null each time, so switching units replaces the previous
		// choice completely.
		if (AppManager.persistentData.getBoolean("metricUnits", true)) {
			weatherDateTimeCurrent.setFormat12Hour(null);
			weatherDateTimeCurrent.setFormat24Hour("EEE, MMM dd, yyyy HH:mm");
		} else {
			weatherDateTimeCurrent.setFormat12Hour("EEE, MMM d, yyyy h:mm a");
			weatherDateTimeCurrent.setFormat24Hour(null);
		}

		// Permission is checked on every resume, and only the granted path starts GPS, so updates
		// begin either now or on a later resume after the user allows access.
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, new PermissionUtil.PermissionAskListener() {
				@Override
				public void onNeedPermission() {
					// Coarse and fine location are requested together, with request code 0.
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
				}

				@Override
				public void onPermissionPreviouslyDenied() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("Location permissions are needed to use the app. Allow access?");
					// The dialog cannot be dismissed with back or an outside tap, so the user must
					// either ask again or close the activity.
					builder.setCancelable(false);

					builder.setPositiveButton("Allow",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
								dialog.cancel();
							}
						});
					builder.setNegativeButton("Close app", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							activity.finish();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}

				@Override
				public void onPermissionDisabled() {
					// Reached when further prompts are blocked, so instead of requesting again,
					// the positive button opens this app's system details screen, addressed by a
					// package URI built from the context.
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage("Location permissions are needed to use the app. Allow access?");
					builder.setCancelable(false);

					builder.setPositiveButton("Open Settings",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.setData(Uri.parse("package:" + mContext.getPackageName()));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								startActivity(intent);
								dialog.cancel();
							}
						});
					builder.setNegativeButton("Close app", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							activity.finish();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}

				@Override
				public void onPermissionGranted() {
					// The only place GPS updates start; each fix then runs the requests set up in
					// onViewCreated.
					gpsLocation.start();
				}
			});
		}
	}

	/**
	 * Receives the key map built by AsyncWeather.onPostExecute. Storing the raw jsonCurrentWeather
	 * and jsonForecast strings here is what lets WeatherRequest.getWeatherJson skip the network on
	 * later calls within its two-hour window.
	 */
	private void setWeather(HashMap<String, String> result) {
		AppManager.persistentData.edit().putString("jsonCurrentWeather", result.get("jsonCurrentWeather")).apply();
		AppManager.persistentData.edit().putString("jsonForecast", result.get("jsonForecast")).apply();

		weatherLocation.setText(result.get("location"));
		weatherDateTimeUpdated.setText(String.format(getString(R.string.updated_date_placeholder),
				Util.formatTimeInSeconds(result.get("timeInSeconds"), true)));
		// The name produced by WeatherRequest.getWeatherIcon is resolved to a drawable resource in
		// this app's package.
		weatherIcon.setImageResource(getResources().getIdentifier(result.get("icon"), "drawable", mContext.getPackageName()));
		weatherDescription.setText(result.get("description"));

		String temperature = String.format(getString(R.string.string_string_placeholder), result.get("temperature"), result.get("temperatureUnit"));

		// The span runs from length - 1 to length, so only the final character of the formatted
		// text is shrunk to three quarters of the normal size.
		int measureUnitsLength = temperature.length();
		SpannableString spannableTemperature = new SpannableString(temperature);
		spannableTemperature.setSpan(new RelativeSizeSpan(0.75f), measureUnitsLength - 1, measureUnitsLength,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		weatherTemperature.setText(spannableTemperature);
		weatherTemperatureMax.setText(String.format(getString(R.string.temperature_max_placeholder), result.get("temperatureMax")));
		weatherTemperatureMin.setText(String.format(getString(R.string.temperature_min_placeholder), result.get("temperatureMin")));

		weatherWind.setText(String.format(getString(R.string.wind_placeholder),
				String.format(getString(R.string.string_string_placeholder), result.get("wind"), result.get("speedUnit"))));
		weatherDirection.setText(String.format(getString(R.string.direction_placeholder),
				Util.formatDirection(mContext, Double.valueOf(result.get("windDirection")))));
		weatherHumidity.setText(String.format(getString(R.string.humidity_placeholder), result.get("humidity")));
		weatherPressure.setText(String.format(getString(R.string.pressure_placeholder), result.get("pressure")));

		String sunrise = Util.formatTimeInSeconds(result.get("sunriseInSeconds"), false);
		String sunset = Util.formatTimeInSeconds(result.get("sunsetInSeconds"), false);

		weatherSunrise.setText(String.format(getString(R.string.sunrise_placeholder), sunrise));
		weatherSunset.setText(String.format(getString(R.string.sunset_placeholder), sunset));
	}
}
