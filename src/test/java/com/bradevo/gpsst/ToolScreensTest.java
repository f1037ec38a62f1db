/*
 * Robolectric tests for the compass, the speedometer trip recorder and the airplane screen, fed
 * with fake fixes, compass sensor readings and clock advances from the Device helpers.
 * chooseInSettings plays a real round trip: the compass starts the settings screen and is paused
 * and stopped while options are clicked, and it is restarted and resumed once settings close. The
 * compass test checks azimuth text, arrow rotation and coordinate formats across magnetic and true
 * north. The speedometer test records a trip that includes a stop, then checks its list row and
 * its detail screen.
 */
package com.bradevo.gpsst;

import static com.bradevo.gpsst.Device.addCompassSensors;
import static com.bradevo.gpsst.Device.fix;
import static com.bradevo.gpsst.Device.grantLocation;
import static com.bradevo.gpsst.Device.idleFor;
import static com.bradevo.gpsst.Device.nextStarted;
import static com.bradevo.gpsst.Device.pointTo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradevo.gpsst.airplane.AirplaneMainActivity;
import com.bradevo.gpsst.speedometer.SMLibItemDetailActivity;
import com.bradevo.gpsst.speedometer.SMMainActivity;

import java.util.Locale;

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
        // The click must start SettingsActivity, and the same intent is used to build it so it
        // receives whatever extras the compass added.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The compass is paused and stopped before settings open and is restarted only after they
        // are destroyed, matching the real lifecycle, so any settings the compass reads on resume
        // are already final.
        compass.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        for (int option : options) {
            settings.get().findViewById(option).performClick();
        }
        // Back goes through the settings screen's own back handling before it is destroyed.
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
        // In these tests fix takes latitude, longitude, altitude in metres, speed in m/s and
        // accuracy in metres.
        fix(64.1466, -21.9426, 20, 0, 5);
        pointTo(90);
        // Magnetic north is the default: a sensor heading of 90 reads east, and the arrow turns
        // the opposite way, to -90, so north stays up.
        assertEquals("90° E", azimuth.getText().toString());
        assertEquals(-90, compass.get().findViewById(R.id.imgCompass).getRotation(), 0.5);
        // Default degrees-minutes-seconds: 0.1466 × 60 = 8.796, giving 8', and 0.796 × 60 =
        // 47.76"; the western longitude loses its sign and gets W.
        assertEquals("64°08'47.76\" N  21°56'33.36\" W", position.getText().toString());

        chooseInSettings(compass, R.id.btnTrue, R.id.btnBlack, R.id.btnDegree2);
        pointTo(90);
        // True north adds the magnetic declination for the same fix, so the expected text and
        // rotation are derived from it rather than hard-coded.
        float declination = new GeomagneticField(64.1466f, -21.9426f, 20, System.currentTimeMillis()).getDeclination();
        assertEquals(Math.round(90 + declination) + "° E", azimuth.getText().toString());
        assertEquals(-90 - declination, compass.get().findViewById(R.id.imgCompass).getRotation(), 0.5);
        // Degree2 shows signed decimal degrees.
        assertEquals("64.1466°  -21.9426°", position.getText().toString());
        assertEquals(Color.BLACK, ((ColorDrawable) compass.get().findViewById(R.id.bgTheme).getBackground()).getColor());

        chooseInSettings(compass, R.id.btnMagnetic, R.id.btnDegree3);
        pointTo(90);
        assertEquals("90° E", azimuth.getText().toString());
        // Degree3 shows degrees with decimal minutes: 0.1466 × 60 = 8.7960 and 0.9426 × 60 =
        // 56.5560, and the minus sign is kept.
        assertEquals("64°08.7960'  -21°56.5560'", position.getText().toString());
    }

    @Test
    public void speedometerRecordsATripThatTheListShowsAndOpens() {
        grantLocation();
        SMMainActivity speedometer = Robolectric.buildActivity(SMMainActivity.class).setup().visible().get();
        assertEquals(View.VISIBLE, speedometer.findViewById(R.id.txtNoTrips).getVisibility());
        speedometer.findViewById(R.id.btnStartStop).performClick();
        // Fixes move 0.01° north while the clock advances 1, 1, 2 and 1 minutes, five minutes in
        // all; the two minutes after the zero-speed fix are what the detail screen counts as stop
        // time.
        fix(48.85, 2.29, 30, 10, 5);
        idleFor(60_000);
        fix(48.86, 2.29, 30, 20, 5);
        idleFor(60_000);
        fix(48.86, 2.29, 30, 0, 5);
        idleFor(120_000);
        fix(48.87, 2.29, 30, 15, 5);
        // Current speed of 15 m/s × 3.6 = 54.0 km/h.
        assertEquals("54.0 KM/H", ((TextView) speedometer.findViewById(R.id.txtSpeed)).getText().toString());
        idleFor(60_000);
        speedometer.findViewById(R.id.btnStartStop).performClick();

        ListView list = speedometer.findViewById(R.id.listTrips);
        assertEquals(1, list.getCount());
        float[] meters = new float[1];
        Location.distanceBetween(48.85, 2.29, 48.87, 2.29, meters);
        // The expected distance comes from the platform's distanceBetween for the first and last
        // fixes, so the test does not depend on the earth model.
        String distance = String.format(Locale.US, "%.2f KM", meters[0] / 1000);
        // A list row is the total time and the distance joined by three spaces.
        assertEquals("00:05:00   " + distance, list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        Intent intent = nextStarted();
        assertEquals(SMLibItemDetailActivity.class.getName(), intent.getComponent().getClassName());
        SMLibItemDetailActivity detail = Robolectric.buildActivity(SMLibItemDetailActivity.class, intent).setup().get();
        assertEquals(distance, ((TextView) detail.findViewById(R.id.txtDistance)).getText().toString());
        assertEquals("00h 05min 00sec", ((TextView) detail.findViewById(R.id.txtTime)).getText().toString());
        assertEquals("00h 02min 00sec", ((TextView) detail.findViewById(R.id.txtStopTime)).getText().toString());
        // Travel time is the five-minute total less the two-minute stop.
        assertEquals("00h 03min 00sec", ((TextView) detail.findViewById(R.id.txtTravelTime)).getText().toString());
        // Maximum speed is the 20 m/s fix: 20 × 3.6 = 72.0.
        assertEquals("72.0 KM/H", ((TextView) detail.findViewById(R.id.txtMaxSpeed)).getText().toString());
    }

    @Test
    public void airplaneScreenNamesItsTool() {
        AirplaneMainActivity airplane = Robolectric.buildActivity(AirplaneMainActivity.class).setup().get();
        // The airplane screen's first content child must be a plain TextView naming the tool.
        View content = ((ViewGroup) airplane.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Airplane GPS", ((TextView) content).getText().toString());
    }
}
