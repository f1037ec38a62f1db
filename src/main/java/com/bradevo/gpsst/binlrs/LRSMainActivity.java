package com.bradevo.gpsst.binlrs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bradevo.gpsst.R;

/**
 * The binoculars' screen, with its title drawn upright along the side.
 */
public class LRSMainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lrs_activity_main);
    }
}
