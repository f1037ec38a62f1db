/*
 * Keeps the app's main screens behind the coarse and fine location permissions. onCreate asks for
 * both with request code 100, and onRequestPermissionsResult either forwards on a full grant or
 * reveals the layInfo panel. That panel's button opens this app's system details page, where the
 * user can grant the permissions by hand. Because onResume checks both permissions again, coming
 * back from that page with them granted also forwards. Forwarding goes through callMainActivity,
 * which picks the target screen from the order extra read at creation and then finishes this
 * activity.
 */
package com.bradevo.gpsst;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.bradevo.gpsst.airplane.AirplaneMainActivity;
import com.bradevo.gpsst.altimeter.AltMainActivity;
import com.bradevo.gpsst.compassweather.BottomAppBarActivity;
import com.bradevo.gpsst.li.LIMainActivity;
import com.bradevo.gpsst.speedometer.SMMainActivity;

public class PermissionsActivity extends AppCompatActivity {
    protected static final String TAG = "NarKira";
    /**
     * Selects the target screen in callMainActivity: 1 to 5 pick specific screens, and anything
     * else goes to the default. That includes 0 when the intent has no extras, and -1 when it has
     * extras but no "order".
     */
    private int order;
    /**
     * Info panel shown only after the permission request is refused.
     */
    private View layInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        layInfo = findViewById(R.id.layInfo);
        if (getIntent() != null && getIntent().getExtras() != null) {
            order = getIntent().getIntExtra("order", -1);
        }
        // Both permissions go in one request, and code 100 is what onRequestPermissionsResult
        // matches on. The answer arrives asynchronously, so this screen stays up until then.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
    }

    /**
     * Opens the system application details page for this package, addressed by a package: URI,
     * where the user can grant the location permissions directly.
     */
    public void btnTurnOn_Click(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, e.g. after the settings page opened by
        // btnTurnOn_Click. Both permissions must be granted; fine alone or coarse alone does not
        // forward.
        if (ContextCompat.checkSelfPermission(PermissionsActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(PermissionsActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callMainActivity();
        }
    }

    private void displayLocationSettingsRequest(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch(status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i(TAG, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to " +
                                "upgrade location settings ");

                        try {
                            status.startResolutionForResult(PermissionsActivity.this, 100);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                                "not created.");
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 100) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.i(TAG, "User agreed to make required location settings changes.");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.i(TAG, "User chose not to make required location settings changes.");
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == 100) {
            // An interrupted request gives no results, which grants nothing.
            boolean isGranted = grantResults.length > 0;
            // Any single non-granted entry clears the flag: results [GRANTED, DENIED] give false
            // and show layInfo, while [GRANTED, GRANTED] forward.
            for(int result : grantResults)
            {
                if(result != PackageManager.PERMISSION_GRANTED)
                {
                    isGranted = false;
                    break;
                }
            }
            if(isGranted) {
                callMainActivity();
            }
            else {
                // The user stays here with the panel visible, and onResume picks up a grant made
                // later in settings.
                layInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    private void callMainActivity() {
        // Example: order 3 starts AltMainActivity, while order 0 or -1 falls through to
        // BottomAppBarActivity.
        switch (order) {
            case 1:
                startActivity(new Intent(this, MainActivity.class));
                break;
            case 2:
                startActivity(new Intent(this, SMMainActivity.class));
                break;
            case 3:
                startActivity(new Intent(this, AltMainActivity.class));
                break;
            case 4:
                startActivity(new Intent(this, LIMainActivity.class));
                break;
            case 5:
                startActivity(new Intent(this, AirplaneMainActivity.class));
                break;
            default:
                startActivity(new Intent(this, BottomAppBarActivity.class));
                break;
        }
        // Finishing removes this screen from the back stack, so Back from the target screen does
        // not return to the permission prompt.
        finish();
    }
}
