/*
 * A Compass that shows the azimuth as degrees only and writes the compass direction into a
 * separate heading view whenever the azimuth updates.
 */
package com.bradevo.gpsst.li;

import android.content.Context;
import android.widget.TextView;

import com.bradevo.gpsst.utils.Compass;

/**
 * The location-info compass: azimuth in degrees, and the heading as a compass direction apart.
 */
public class LICompass extends Compass {
    private TextView headingView;

    public LICompass(Context context) {
        super(context);
    }

    public void setAzimuthTextView(TextView azimuthView) {
        // false keeps the direction out of the azimuth text, since headingView shows it.
        setAzimuthTextView(azimuthView, false);
    }

    public void setHeadingTextView(TextView headingView) {
        this.headingView = headingView;
    }

    @Override
    protected void showAzimuth() {
        super.showAzimuth();
        if (headingView != null) {
            // Uses the azimuth that the base class has just computed and shown.
            headingView.setText(direction(azimuth));
        }
    }
}
