/*
 * Puts LIMapFragment into the window's content area as this screen's only content.
 */
package com.bradevo.gpsst.li;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the location-info map screen.
 */
public class LIMainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment by itself, and a second
        // replace would discard it for a new one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new LIMapFragment()).commit();
        }
    }
}
