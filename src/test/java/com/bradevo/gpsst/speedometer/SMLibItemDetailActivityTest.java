/*
 * Opens the saved-trip detail screen for a trip stored in the database and checks its summary,
 * map, buttons and share flow. The trip id travels in the intent extra "id", and the map is read
 * from the activity's own fragment manager once its camera has been given time to settle. Sharing
 * first asks for storage permission and only starts the chooser once the grant comes back. A
 * second test covers imperial units and the cases where the id matches no stored trip or is
 * missing entirely.
 */
package com.bradevo.gpsst.speedometer;

import static com.bradevo.gpsst.Device.grant;
import static com.bradevo.gpsst.Device.idle;
import static com.bradevo.gpsst.Device.idleFor;
import static com.bradevo.gpsst.Device.map;
import static com.bradevo.gpsst.Device.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.bradevo.gpsst.Device;
import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.AppManager;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SMLibItemDetailActivityTest {
    private SMLibItemDetailActivity activity;

    /**
     * Passes the trip id as a long extra under "id" and keeps the activity so text() can read its
     * views.
     */
    private SMLibItemDetailActivity open(long id) {
        Intent intent = new Intent().putExtra("id", id);
        activity = Robolectric.buildActivity(SMLibItemDetailActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredTripAndItsRouteFittedOnTheMap() {
        open(Device.storeTrip());
        assertEquals("12.35 KM", text(R.id.txtDistance));
        // Average speed uses the 50 moving minutes: 12.35 km / (50 / 60 h) = 14.82, shown as 14.8.
        assertEquals("moving 50 min", "14.8 KM/H", text(R.id.txtAvgSpeed));
        assertEquals("72.0 KM/H", text(R.id.txtMaxSpeed));
        // Total time is the stopped time plus the travel time: 10 min + 50 min = 1 h.
        assertEquals("01h 00min 00sec", text(R.id.txtTime));
        assertEquals("00h 10min 00sec", text(R.id.txtStopTime));
        assertEquals("00h 50min 00sec", text(R.id.txtTravelTime));

        GoogleMap map = map(activity.getSupportFragmentManager(), R.id.mapLibDetail);
        // Gives the map's deferred camera fit time to run before markers and the camera are read.
        idleFor(600);
        assertEquals("Star point", map.getMarkers().get(0).getTitle());
        assertEquals(48.87, map.getMarkers().get(1).getPosition().latitude, 1e-9);
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        // The camera target is checked near 48.86, 2.32, the point the route is fitted around.
        assertEquals(48.86, map.getCameraPosition().target.latitude, 0.001);
        assertEquals(2.32, map.getCameraPosition().target.longitude, 0.001);
        assertTrue(text(R.id.txtMapDistance), text(R.id.txtMapDistance).matches("\\d+(\\.\\d{1,2})? km"));

        activity.findViewById(R.id.btnMapType).performClick();
        assertEquals("Satellite", text(R.id.btnMapType));
        float zoom = map.getCameraPosition().zoom;
        activity.findViewById(R.id.btnZoomIn).performClick();
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0);

        activity.findViewById(R.id.btnShare).performClick();
        // The first click only requests storage permission, with request code 136; nothing is
        // shared yet.
        assertEquals(136, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand with the same code 136, which is what lets the share go
        // on.
        activity.onRequestPermissionsResult(136, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull("the map snapshot goes with the text", share.getParcelableExtra(Intent.EXTRA_STREAM));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text uses its own layout, for example the start latitude in degrees, minutes
        // and seconds.
        assertTrue(text, text.startsWith("Avg Speed 14.8 KM/H\nMax Speed 72.0 KM/H\nStart Lat 48°51'00.00\" N"));
        // Times in the shared text are written 01h 00m 00s, unlike the 01h 00min 00sec shown on
        // screen.
        assertTrue(text, text.endsWith("Elapsed Time 01h 00m 00s\nDistance 12.35 KM"));
    }

    @Test
    public void imperialUnitsAndAMissingTripClosesTheScreen() {
        long id = Device.storeTrip();
        // The flag is set on the shared AppManager instance before opening, so the screen reads it
        // while building its views.
        AppManager.getInstance().isMetric = false;
        open(id);
        // 12.35 km / 1.609344 = 7.67 MIL, 14.82 / 1.609344 = 9.2 MPH and 72 / 1.609344 = 44.7 MPH.
        assertEquals("7.67 MIL", text(R.id.txtDistance));
        assertEquals("9.2 MPH", text(R.id.txtAvgSpeed));
        assertEquals("44.7 MPH", text(R.id.txtMaxSpeed));

        // An id one past the stored trip and an intent with no id both leave the screen finishing.
        assertTrue(open(id + 1).isFinishing());
        assertTrue(Robolectric.buildActivity(SMLibItemDetailActivity.class).setup().get().isFinishing());
    }
}
