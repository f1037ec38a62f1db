/*
 * Asks for the camera permission as soon as it is created. Once the permission is granted, it
 * starts LRSMainActivity and finishes itself. The grant can arrive through the request result or
 * be found in onResume, for example after returning from system settings. A denial reveals
 * layInfo, whose button opens this app's details page in settings.
 */
package com.bradevo.gpsst;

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

import com.bradevo.gpsst.binlrs.LRSMainActivity;

public class CameraPermissionActivity extends AppCompatActivity {

    private View layInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_permission);

        layInfo = findViewById(R.id.layInfo);

        // Request code 100 is the only case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
    }

    /**
     * Opens this package's application details screen. Granting the permission there is picked up
     * by onResume when the user comes back.
     */
    public void btnTurnOn_Click(View view){
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so an already granted permission skips this screen at
        // once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            //User gave consent. Call MainActivity
            callMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
       switch (requestCode){
           case 100:{
               // An interrupted request gives no results, which grants nothing.
               boolean granted = grantResults.length > 0;
               for(int i : grantResults){
                   if (i != PackageManager.PERMISSION_GRANTED){
                       granted = false;
                       break;
                   }
               }//for

               if(granted){
                   //User gave consent. Call MainActivity
                   callMainActivity();
               }else{
                   // On denial this screen stays open and shows the explanation with the settings
                   // button.
                   layInfo.setVisibility(View.VISIBLE);
               }
           }//100
       }//switch
    }

    private void callMainActivity(){
        startActivity(new Intent(this, LRSMainActivity.class));
        // Finishing removes this screen, so pressing back from LRSMainActivity does not return
        // here.
        finish();
    }
}
