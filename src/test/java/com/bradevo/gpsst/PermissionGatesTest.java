/*
 * Exercises the three permission gates one at a time. Each gate activity is built, its runtime
 * request is answered by calling onRequestPermissionsResult directly with granted or denied
 * results, and the next started screen is read through Device.nextStarted, which skips the
 * system's permission request intents. The location gate routes by its "order" extra; the camera
 * gate leads to LRSMainActivity and the camera compass gate to GPSCamMainActivity. A refusal must
 * reveal an info panel whose button opens the app's settings page.
 */
package com.bradevo.gpsst;

import static com.bradevo.gpsst.Device.grant;
import static com.bradevo.gpsst.Device.grantLocation;
import static com.bradevo.gpsst.Device.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.bradevo.gpsst.airplane.AirplaneMainActivity;
import com.bradevo.gpsst.altimeter.AltMainActivity;
import com.bradevo.gpsst.binlrs.LRSMainActivity;
import com.bradevo.gpsst.compassweather.BottomAppBarActivity;
import com.bradevo.gpsst.gpscamera.GPSCamMainActivity;
import com.bradevo.gpsst.gpscamera.GPSCamPermissionsActivity;
import com.bradevo.gpsst.li.LIMainActivity;
import com.bradevo.gpsst.speedometer.SMMainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionGatesTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * The results pair index by index with LOCATION, so both arrays have two entries.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    private static <T extends Activity> T gate(Class<T> type, Intent intent) {
        // setup() runs through resume, so by the time this returns the gate has either made its
        // permission request or forwarded at once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * A refusal shows layInfo; its button opens the app's settings page.
     */
    private static void assertRefusalLeadsToSettings(Activity activity, String[] permissions) {
        View layInfo = activity.findViewById(R.id.layInfo);
        assertEquals(View.GONE, layInfo.getVisibility());
        // The test hands back the result under request code 100; the panel starts GONE and must
        // turn VISIBLE only after this refusal.
        activity.onRequestPermissionsResult(100, permissions, DENIED);
        assertEquals(View.VISIBLE, layInfo.getVisibility());
        ((ViewGroup) layInfo).getChildAt(1).performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is a package: URI naming this app, so the intent opens the app's own details
        // page.
        assertEquals("package:com.bradevo.gpsst", settings.getData().toString());
    }

    @Test
    public void locationGateAsksThenOpensTheScreenItsOrderPicks() {
        // Each row pairs an "order" value with the screen it must open; the null row sends no
        // extra and expects the same screen as order 6.
        Object[][] routes = {{1, MainActivity.class}, {2, SMMainActivity.class}, {3, AltMainActivity.class}, {4, LIMainActivity.class},
                {5, AirplaneMainActivity.class}, {6, BottomAppBarActivity.class}, {null, BottomAppBarActivity.class}};
        for (Object[] route : routes) {
            Intent intent = new Intent(Device.app(), PermissionsActivity.class);
            if (route[0] != null) {
                intent.putExtra("order", (int) route[0]);
            }
            PermissionsActivity activity = gate(PermissionsActivity.class, intent);
            // containsAll still passes if the gate asks for more than the two location
            // permissions.
            assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(LOCATION)));
            activity.onRequestPermissionsResult(100, LOCATION, GRANTED);
            assertEquals("order " + route[0], ((Class<?>) route[1]).getName(), nextStarted().getComponent().getClassName());
            // The gate finishes after forwarding, so Back from the tool does not land on it.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void locationGateRefusedShowsInfoAndAnEarlierGrantPassesAtOnce() {
        assertRefusalLeadsToSettings(gate(PermissionsActivity.class, new Intent().putExtra("order", 3)), LOCATION);

        // With both permissions granted beforehand, the gate forwards during setup without waiting
        // for a result.
        grantLocation();
        PermissionsActivity activity = gate(PermissionsActivity.class, new Intent().putExtra("order", 3));
        assertEquals(AltMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraGateOpensTheBinocularsOnceGranted() {
        String[] camera = {Manifest.permission.CAMERA};
        CameraPermissionActivity activity = gate(CameraPermissionActivity.class, new Intent());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertRefusalLeadsToSettings(activity, camera);

        // The same activity still forwards on a later grant after it has shown its refusal panel.
        activity.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LRSMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        grant(Manifest.permission.CAMERA);
        // A second gate, built with the camera already granted, forwards at once.
        gate(CameraPermissionActivity.class, new Intent());
        assertEquals(LRSMainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void cameraCompassGateAsksForLocationThenOpensTheCameraCompass() {
        // This gate asks for location, not the camera, before opening GPSCamMainActivity.
        GPSCamPermissionsActivity activity = gate(GPSCamPermissionsActivity.class, new Intent());
        assertRefusalLeadsToSettings(activity, LOCATION);
        activity.onRequestPermissionsResult(100, LOCATION, GRANTED);
        assertEquals(GPSCamMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
