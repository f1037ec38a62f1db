package com.bradevo.gpsst;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bradevo.gpsst.utils.Compass;

/**
 * The compass: an arrow turned to north with the azimuth, and the way into the settings.
 */
public class MainActivity extends AppCompatActivity {
    private Compass compass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        compass = new Compass(this);
        compass.setArrowImageView(findViewById(R.id.imgCompass));
        compass.setAzimuthTextView(findViewById(R.id.txtAzimuth), true);

        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        compass.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();
    }
}
