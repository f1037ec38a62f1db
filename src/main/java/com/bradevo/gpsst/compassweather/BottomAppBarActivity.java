/*
 * Hosts three tab fragments (tools, map, weather) in one container and switches between them by
 * showing and hiding; it also has a flashlight toggle and a scrolling address line. The flashlight
 * flag and the legacy camera handle are static, so they outlive one activity instance. The flag is
 * also saved in AppManager.persistentData on every toggle and on pause, and read back on resume.
 * The saved address is shown at creation and replaced through updateAddress.
 */
package com.bradevo.gpsst.compassweather;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.AppManager;

import java.util.List;
import java.util.Locale;

public class BottomAppBarActivity extends AppCompatActivity
{
	private static final String TOOLS = "tools";
	private static final String MAP = "map";
	private static final String WEATHER = "weather";

	/**
	 * Static, so it is true only for the first resume in the process; that resume clears the saved
	 * flashlight flag.
	 */
	private static boolean isFirstTime = true;
	private static boolean isFlashlightOn;
	/**
	 * Before API 23, the camera opened to turn the light on. It stays held until the light goes
	 * off, since opening it again while held throws.
	 */
	private static Camera camera;

	private ImageView flashlight;
	private ImageView toolsTabBackground;
	private ImageView mapTabBackground;
	private ImageView weatherTabBackground;
	private TextView locationAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cw_bottom_app_bar_activity);

		flashlight = findViewById(R.id.flashlight);

		locationAddress = findViewById(R.id.address);
		locationAddress.setSelected(true); // to start marquee
		locationAddress.setText(AppManager.persistentData.getString("address", null));

		toolsTabBackground = findViewById(R.id.tools_tab_background);
		mapTabBackground = findViewById(R.id.map_tab_background);
		weatherTabBackground = findViewById(R.id.weather_tab_background);

		// Must run after the three tab backgrounds are found, since selectTab sets their images.
		selectTab(TOOLS); // default selected tab

		findViewById(R.id.tools_tab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(TOOLS);
			}
		});

		findViewById(R.id.map_tab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(MAP);
			}
		});

		findViewById(R.id.weather_tab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(WEATHER);
			}
		});

		flashlight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					CameraManager camManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
					if (camManager != null) {
						try {
							// Only the first camera ID is used; the requested mode is the opposite
							// of the current flag.
							camManager.setTorchMode(camManager.getCameraIdList()[0], !isFlashlightOn);
						} catch (CameraAccessException ignored) {
							// The light did not change, so neither do the state and the button.
							return;
						}
					}

					// The state flips unless setTorchMode threw.
					toggleFlashlightState();
					setFlashlightButtonState((ImageView) view);
				} else {
					try {
						// The held camera is reused when turning off; after the off branch
						// releases it the field is null, so the next tap reopens it.
						if (camera == null) {
							camera = Camera.open();
						}
						final Camera.Parameters parameters = camera.getParameters();

						final List<String> flashModes = parameters.getSupportedFlashModes();

						if (isFlashlightOn) {
							// Turn off the flash
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							camera.setParameters(parameters);
							// Stopping the preview and releasing the camera frees the device
							// again; nulling the field keeps a released camera from being reused.
							camera.stopPreview();
							camera.release();
							camera = null;
						} else {
							// Turn on the flash
							// Torch mode gives a steady light; flash-on fires only during a capture.
							if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
								parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							} else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
								parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
							}

							camera.setParameters(parameters);
							camera.startPreview();
						}

						// Reached only when no RuntimeException was thrown, so a failed camera
						// call leaves the flag and the button unchanged.
						toggleFlashlightState();
						setFlashlightButtonState((ImageView) view);
					} catch (RuntimeException ignored) {
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isFirstTime) {
			isFirstTime = false;

			// A fresh process starts with the light recorded as off, whatever was saved before.
			AppManager.persistentData.edit().putBoolean("isFlashlightOn", false).apply();
		}

		// On later resumes the saved value wins over the static field, which toggleFlashlightState
		// and onPause keep equal to it.
		isFlashlightOn = AppManager.persistentData.getBoolean("isFlashlightOn", false);

		setFlashlightButtonState(flashlight);

		Resources resources = getApplicationContext().getResources();
		Configuration conf = resources.getConfiguration();
		// Applies the US locale to the application's resources at every resume, so resource
		// lookups use the US configuration.
		conf.locale = Locale.US;
		resources.updateConfiguration(conf, resources.getDisplayMetrics());
	}

	@Override
	public void onPause() {
		super.onPause();

		AppManager.persistentData.edit().putBoolean("isFlashlightOn", isFlashlightOn).apply();
	}

	/**
	 * Looks up each tab by its fragment tag. The chosen tab is shown if it exists, or created and
	 * added under its tag the first time. The other two are hidden, never removed, so they keep
	 * their state, and each change is its own committed transaction. For example, the first
	 * selectTab(MAP) after start finds only TOOLS, hides it and adds a new MapFragment.
	 */
	private void selectTab(String tab) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		Fragment currentToolsFragment = fragmentManager.findFragmentByTag(TOOLS);
		Fragment currentMapFragment = fragmentManager.findFragmentByTag(MAP);
		Fragment currentWeatherFragment = fragmentManager.findFragmentByTag(WEATHER);

		switch(tab) {
			case TOOLS: {
				if (currentToolsFragment != null) {
					fragmentManager.beginTransaction().show(currentToolsFragment).commit();
					// Show and hide do not change a fragment's lifecycle state, so these direct
					// onResume and onPause calls are what tell each tab it became visible or
					// hidden.
					currentToolsFragment.onResume();
				} else {
					fragmentManager.beginTransaction().add(R.id.tab_fragment, new ToolsFragment(), TOOLS).commit();
				}

				if (currentMapFragment != null) {
					fragmentManager.beginTransaction().hide(currentMapFragment).commit();
					currentMapFragment.onPause();
				}

				if (currentWeatherFragment != null) {
					fragmentManager.beginTransaction().hide(currentWeatherFragment).commit();
					currentWeatherFragment.onPause();
				}

				// Only the selected tab's background uses the active image.
				toolsTabBackground.setImageResource(R.drawable.cw_tools_button_active);
				mapTabBackground.setImageResource(R.drawable.cw_map_button);
				weatherTabBackground.setImageResource(R.drawable.cw_weather_button);
				break;
			}
			case MAP: {
				if (currentToolsFragment != null) {
					fragmentManager.beginTransaction().hide(currentToolsFragment).commit();
					currentToolsFragment.onPause();
				}

				if (currentMapFragment != null) {
					fragmentManager.beginTransaction().show(currentMapFragment).commit();
					currentMapFragment.onResume();
				} else {
					fragmentManager.beginTransaction().add(R.id.tab_fragment, new MapFragment(), MAP).commit();
				}

				if (currentWeatherFragment != null) {
					fragmentManager.beginTransaction().hide(currentWeatherFragment).commit();
					currentWeatherFragment.onPause();
				}

				toolsTabBackground.setImageResource(R.drawable.cw_tools_button);
				mapTabBackground.setImageResource(R.drawable.cw_map_button_active);
				weatherTabBackground.setImageResource(R.drawable.cw_weather_button);
				break;
			}
			case WEATHER: {
				if (currentToolsFragment != null) {
					fragmentManager.beginTransaction().hide(currentToolsFragment).commit();
					currentToolsFragment.onPause();
				}

				if (currentMapFragment != null) {
					fragmentManager.beginTransaction().hide(currentMapFragment).commit();
					currentMapFragment.onPause();
				}

				if (currentWeatherFragment != null) {
					fragmentManager.beginTransaction().show(currentWeatherFragment).commit();
					currentWeatherFragment.onResume();
				} else {
					fragmentManager.beginTransaction().add(R.id.tab_fragment, new WeatherFragment(), WEATHER).commit();
				}

				toolsTabBackground.setImageResource(R.drawable.cw_tools_button);
				mapTabBackground.setImageResource(R.drawable.cw_map_button);
				weatherTabBackground.setImageResource(R.drawable.cw_weather_button_active);
				break;
			}
		}
	}

	/**
	 * Takes the view as a parameter so the click handler can pass the clicked view and onResume
	 * the stored field.
	 */
	private void setFlashlightButtonState(ImageView flashlight) {
		flashlight.setImageResource(isFlashlightOn ?
				R.drawable.cw_flashlight_button_active :
				R.drawable.cw_flashlight_button);
	}

	/**
	 * Flips the flag and saves it at once, so the saved value matches even if the process ends
	 * before onPause.
	 */
	private static void toggleFlashlightState() {
		isFlashlightOn = !isFlashlightOn;
		AppManager.persistentData.edit().putBoolean("isFlashlightOn", isFlashlightOn).apply();
	}

	public void updateAddress(String newAddress) {
		// Skips the view update and the write when the text is unchanged.
		if (!newAddress.equals(locationAddress.getText().toString())) {
			locationAddress.setText(newAddress);
			AppManager.persistentData.edit().putString("address", newAddress).apply();
		}
	}

	/**
	 * Set by the first Back press and cleared 2000 ms later; a second press while it is set
	 * finishes through the default handling.
	 */
	boolean doubleBackToExitPressedOnce = false;

	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			return;
		}

		doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

		// The Handler is created on the UI thread that runs onBackPressed, so the reset runs there
		// after 2000 ms.
		new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
	}
}
