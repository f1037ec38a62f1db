package com.bradevo.gpsst;

import static com.bradevo.gpsst.Device.addCompassSensors;
import static com.bradevo.gpsst.Device.fix;
import static com.bradevo.gpsst.Device.grantLocation;
import static com.bradevo.gpsst.Device.nextStarted;
import static com.bradevo.gpsst.Device.pointTo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradevo.gpsst.airplane.AirplaneMainActivity;
import com.bradevo.gpsst.speedometer.SMLibItemDetailActivity;
import com.bradevo.gpsst.speedometer.SMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {
    /**
     * Opens the settings from the compass, taps the given options and comes Back.
     */
    private static void chooseInSettings(ActivityController<MainActivity> compass, int... options) {
        compass.get().findViewById(R.id.btnSettings).performClick();
        Intent intent = nextStarted();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        compass.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        for (int option : options) {
            settings.get().findViewById(option).performClick();
        }
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        compass.restart().resume();
    }

    @Test
    public void compassTurnsItsArrowAndFollowsTheSettings() {
        grantLocation();
        addCompassSensors();
        ActivityController<MainActivity> compass = Robolectric.buildActivity(MainActivity.class).setup();
        TextView azimuth = compass.get().findViewById(R.id.txtAzimuth), position = compass.get().findViewById(R.id.txtPosition);
        fix(64.1466, -21.9426, 20, 0, 5);
        pointTo(90);
        assertEquals("90° E", azimuth.getText().toString());
        assertEquals(-90, compass.get().findViewById(R.id.imgCompass).getRotation(), 0.5);
        assertEquals("64°08'47.76\" N  21°56'33.36\" W", position.getText().toString());

        chooseInSettings(compass, R.id.btnTrue, R.id.btnBlack, R.id.btnDegree2);
        pointTo(90);
        float declination = new GeomagneticField(64.1466f, -21.9426f, 20, System.currentTimeMillis()).getDeclination();
        assertEquals(Math.round(90 + declination) + "° E", azimuth.getText().toString());
        assertEquals(-90 - declination, compass.get().findViewById(R.id.imgCompass).getRotation(), 0.5);
        assertEquals("64.1466°  -21.9426°", position.getText().toString());
        assertEquals(Color.BLACK, ((ColorDrawable) compass.get().findViewById(R.id.bgTheme).getBackground()).getColor());

        chooseInSettings(compass, R.id.btnMagnetic, R.id.btnDegree3);
        pointTo(90);
        assertEquals("90° E", azimuth.getText().toString());
        assertEquals("64°08.7960'  -21°56.5560'", position.getText().toString());
    }

    @Test
    public void speedometerListsTheSavedTripsAndOpensOne() {
        SMMainActivity empty = Robolectric.buildActivity(SMMainActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txtNoTrips).getVisibility());

        long id = Device.storeTrip();
        SMMainActivity trips = Robolectric.buildActivity(SMMainActivity.class).setup().visible().get();
        ListView list = trips.findViewById(R.id.listTrips);
        assertEquals(1, list.getCount());
        assertEquals("01:00:00   12.35 KM", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        Intent detail = nextStarted();
        assertEquals(SMLibItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getLongExtra("id", -1));
    }

    @Test
    public void airplaneScreenNamesItsTool() {
        AirplaneMainActivity airplane = Robolectric.buildActivity(AirplaneMainActivity.class).setup().get();
        View content = ((ViewGroup) airplane.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Airplane GPS", ((TextView) content).getText().toString());
    }
}
