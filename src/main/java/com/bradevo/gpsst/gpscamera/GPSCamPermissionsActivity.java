/*
 * Asks for location access before the camera compass opens. onCreate requests both location
 * permissions. The request result, or a later onResume that finds both already granted, leads to
 * callMainActivity, which starts GPSCamMainActivity and finishes this screen. A refusal only
 * reveals layInfo, whose button opens the app's settings page.
 */
package com.bradevo.gpsst.gpscamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bradevo.gpsst.R;

/**
 * The camera compass's gate: asks for coarse and fine location, then opens the camera compass and
 * closes. A refusal shows layInfo with a way into the app's settings page.
 */
public class GPSCamPermissionsActivity extends AppCompatActivity {
    private View layInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        layInfo = findViewById(R.id.layInfo);
        // Request code 100 is the one that onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
    }

    public void btnTurnOn_Click(View view) {
        // Opens the system's details page for this package, where the user can grant the
        // permissions by hand.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so an already-granted app passes straight
        // through, and coming back from the settings page with both granted proceeds too.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != 100) {
            return;
        }
        // An interrupted request gives no results, which grants nothing.
        boolean granted = grantResults.length > 0;
        // A single denied permission is enough to withhold the way on.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            callMainActivity();
        } else {
            layInfo.setVisibility(View.VISIBLE);
        }
    }

    private void callMainActivity() {
        startActivity(new Intent(this, GPSCamMainActivity.class));
        // Finishing keeps the gate off the back stack, so Back from the camera compass does not
        // return here.
        finish();
    }
}
