/*
 * Robolectric tests for the altimeter screen, which joins location fixes, compass readings, a map
 * fragment, a running clock and the permission and location-services dialogs. open() builds and
 * shows a new activity, keeps it in the field that text() reads, and idles the main looper so work
 * posted during start-up has run. Tests grant permissions or switch providers before open(),
 * because the start-up code decides from them which providers to listen to and which dialog to
 * show. Two tests reach private fields by reflection, one to fake elapsed time and one to inspect
 * the clock's Timer.
 */
package com.bradevo.gpsst.altimeter;

import static com.bradevo.gpsst.Device.addCompassSensors;
import static com.bradevo.gpsst.Device.fix;
import static com.bradevo.gpsst.Device.grant;
import static com.bradevo.gpsst.Device.grantLocation;
import static com.bradevo.gpsst.Device.idle;
import static com.bradevo.gpsst.Device.idleFor;
import static com.bradevo.gpsst.Device.locationManager;
import static com.bradevo.gpsst.Device.map;
import static com.bradevo.gpsst.Device.nextStarted;
import static com.bradevo.gpsst.Device.pointTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.bradevo.gpsst.R;
import com.google.android.gms.maps.GoogleMap;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AltMainActivityTest {
    /**
     * Written by open() and read by text(), so text() always reads the screen opened most
     * recently.
     */
    private AltMainActivity activity;

    private AltMainActivity open() {
        activity = Robolectric.buildActivity(AltMainActivity.class).setup().visible().get();
        idle();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fixesFillTheReadoutsTrackAndMapInTheChosenUnits() {
        grantLocation();
        addCompassSensors();
        open();
        GoogleMap map = map(activity.getSupportFragmentManager(), R.id.map);
        assertEquals("Tracking ON", text(R.id.trackBtn));

        // Imperial is the default: 100 m → 328 ft, 10 m/s → 22.4 mph and the 5 m accuracy → 16.4
        // ft.
        fix(48.8566, 2.3522, 100, 10, 5);
        // 0.8566 × 60 = 51.396 gives 51', and 0.396 × 60 = 23.76"; the longitude works the same
        // way, giving 21' and 7.92".
        assertEquals("48°51'23.76\" N", text(R.id.latTxt));
        assertEquals("2°21'07.92\" E", text(R.id.lngTxt));
        assertEquals("328", text(R.id.altTxt));
        assertEquals("FEET", text(R.id.altUnitTxt));
        assertEquals("22.4 MPH", text(R.id.speedTxt));
        assertEquals("ACCURACY +/- 16.4 FEET", text(R.id.accurTxt));
        // A single fix has no segment yet, so nothing is drawn.
        assertTrue("the first fix draws nothing", map.getMarkers().isEmpty());

        // A second fix 0.001° north is about 111 m, which is 0.07 mi; the maximum stays at the
        // first fix's 10 m/s even though this fix reports 5.
        fix(48.8576, 2.3522, 100, 5, 5);
        assertEquals("0.07 mil", text(R.id.distanceTxt));
        assertEquals("22.4 mph", text(R.id.maxSpeedTxt));
        // The start marker sits on the first fix, the line has both points, and the camera follows
        // the latest fix at zoom 18.
        assertEquals("Starting point", map.getMarkers().get(0).getTitle());
        assertEquals(48.8566, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertEquals(48.8576, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(18f, map.getCameraPosition().zoom, 0);

        // The click handler is called directly with a null view; the values already shown are
        // re-rendered: 111 m → 0.11 km, the current 5 m/s → 18.0 km/h and the 10 m/s maximum →
        // 36.0 km/h.
        activity.metricClicked(null);
        assertEquals("METRIC", text(R.id.metricBtn));
        assertEquals("100", text(R.id.altTxt));
        assertEquals("METER", text(R.id.altUnitTxt));
        assertEquals("0.11 km", text(R.id.distanceTxt));
        assertEquals("18.0 KM/H", text(R.id.speedTxt));
        assertEquals("36.0 km/h", text(R.id.maxSpeedTxt));

        // One map-type click goes from normal to satellite.
        activity.mapTypeClicked(null);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals("Satellite", text(R.id.mapTypeBtn));
        // Plus raises the zoom by one; idle() lets the camera change run before it is read.
        activity.plusClicked(null);
        idle();
        assertEquals(19f, map.getCameraPosition().zoom, 0);

        pointTo(90);
        assertEquals("90° E", text(R.id.compassAngleTxt));

        // The shared text uses the units in force, here metric.
        activity.shareClicked(null);
        String shared = ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Altitude 100 meter") && shared.contains("Distance 0.11 km Max speed 36.0 km/h"));
        activity.smsBtnClicked(null);
        // The SMS body carries a maps query with the last fix at six decimals.
        assertEquals("https://www.google.com/maps?q=48.857600,2.352200", nextStarted().getStringExtra("sms_body"));
    }

    @Test
    public void averageSpeedAndReset() throws Exception {
        grantLocation();
        open();
        GoogleMap map = map(activity.getSupportFragmentManager(), R.id.map);
        activity.metricClicked(null);
        fix(48.8566, 2.3522, 100, 10, 5);
        // Less than a second has passed since the start, so the average stays at zero.
        assertEquals("no average in the first second", "0.0 km/h", text(R.id.avgSpeedTxt));

        // Moving the private start time 100 s back lets the average be checked without waiting:
        // 111 m / 100 s ≈ 1.11 m/s ≈ 4.0 km/h.
        Field startTime = AltMainActivity.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.set(activity, new Date(System.currentTimeMillis() - 100_000));
        fix(48.8576, 2.3522, 100, 20, 5);
        assertEquals("111 m in 100 s", "4.0 km/h", text(R.id.avgSpeedTxt));

        // Reset clears distance, average, markers and lines.
        activity.resetClicked(null);
        assertEquals("0.00 km", text(R.id.distanceTxt));
        assertEquals("0.0 km/h", text(R.id.avgSpeedTxt));
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(map.getPolylines().isEmpty());

        // The last fix before the reset becomes the new start, so one more 0.001° step gives 0.11
        // km again.
        fix(48.8586, 2.3522, 100, 20, 5);
        assertEquals("the last fix before the reset is the new start", 48.8576, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("0.11 km", text(R.id.distanceTxt));
    }

    /**
     * Delivers a network-provider location through the shadow location manager, then idles so the
     * listener's callbacks have run.
     */
    private static void networkFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    @Test
    public void withoutFineLocationOrWithGpsOffTheNetworkGivesTheFixes() {
        // With only coarse location no GPS listener may be registered, yet network fixes must
        // still fill the readouts.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        open();
        assertTrue("GPS needs fine location", shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        networkFix(48.8566, 2.3522);
        assertEquals("48°51'23.76\" N", text(R.id.latTxt));

        // Second case: fine location is granted but GPS is switched off, so the network must still
        // supply fixes.
        grantLocation();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        networkFix(51.5074, -0.1278);
        assertEquals("51°30'26.64\" N", text(R.id.latTxt));
    }

    @Test
    public void leavingStopsTheClockAndTheFixes() throws Exception {
        grantLocation();
        ActivityController<AltMainActivity> controller = Robolectric.buildActivity(AltMainActivity.class).setup();
        idle();
        controller.pause().stop().destroy();
        // After destroy no location listener may remain.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        Field timer = AltMainActivity.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // Scheduling on a cancelled java.util.Timer throws IllegalStateException, which is how the
        // test shows the clock was stopped.
        assertThrows("the clock's timer is cancelled", IllegalStateException.class,
                () -> ((Timer) timer.get(controller.get())).schedule(new TimerTask() {
                    @Override
                    public void run() {
                    }
                }, 0));
    }

    @Test
    public void refusedPermissionLeadsThroughTheSettingsAndGotItDialogs() {
        open();
        // Opening without permissions requests them with request code 999.
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Both permissions denied: a dialog offers the app's settings, and its positive button
        // opens this package's detail settings and finishes the activity.
        activity.onRequestPermissionsResult(999, new String[]{"f", "c"}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.bradevo.gpsst", intent.getDataString());
        assertTrue(activity.isFinishing());

        open();
        // The negative button leads instead to a second dialog; dismissing it with its button asks
        // for the permissions again with the same code.
        activity.onRequestPermissionsResult(999, new String[]{"f", "c"}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Dialog gotIt = ShadowDialog.getLatestDialog();
        gotIt.findViewById(R.id.gotItBtn).performClick();
        assertFalse(gotIt.isShowing());
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void locationServicesOffAsksToEnableThem() {
        grantLocation();
        // With both providers off an alert shows, and its positive button opens the
        // location-source settings.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        grantLocation();
        open();
        // The first Back only warns; after 2.1 s the two-second window has run out, so the next
        // Back again only warns, and a second press within the window finishes.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        idleFor(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
