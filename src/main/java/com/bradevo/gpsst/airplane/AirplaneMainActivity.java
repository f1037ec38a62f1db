/*
 * Shows the airplane tool's title, centred, as the screen's only content.
 */
package com.bradevo.gpsst.airplane;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.bradevo.gpsst.R;

/**
 * The airplane tool's screen, named.
 */
public class AirplaneMainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code, with no layout file.
        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.airplane_title);
        setContentView(title);
    }
}
