/*
 * Drives the main location screen end to end under Robolectric, with location permission, compass
 * sensors and a map. Each test opens the activity, then feeds it a location fix, compass bearings,
 * geocoder results, camera moves or button clicks and reads the resulting text views, map state
 * and started intents. Geocoder answers are injected through the fragment's private geocoder
 * field, and address checks poll the address label until it shows the expected text. Further tests
 * check that pausing removes the location listeners and that the scale label changes units with
 * zoom and with the unit setting.
 */
package com.bradevo.gpsst.li;

import static com.bradevo.gpsst.Device.addCompassSensors;
import static com.bradevo.gpsst.Device.fix;
import static com.bradevo.gpsst.Device.grantLocation;
import static com.bradevo.gpsst.Device.idle;
import static com.bradevo.gpsst.Device.locationManager;
import static com.bradevo.gpsst.Device.map;
import static com.bradevo.gpsst.Device.nextStarted;
import static com.bradevo.gpsst.Device.pointTo;
import static com.bradevo.gpsst.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.bradevo.gpsst.R;
import com.bradevo.gpsst.widgets.GridView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LIMapFragmentTest {
    private ActivityController<LIMainActivity> controller;
    private LIMainActivity activity;
    private LIMapFragment fragment;
    private GoogleMap map;

    /**
     * Permission and sensors have to be in place before the activity is built, since setup() runs
     * its whole start-up at once.
     */
    private void open() {
        grantLocation();
        addCompassSensors();
        controller = Robolectric.buildActivity(LIMainActivity.class).setup().visible();
        activity = controller.get();
        idle();
        // The screen's fragment sits in the activity's content view; the map lives in that
        // fragment's child fragment manager.
        fragment = (LIMapFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        map = map(fragment.getChildFragmentManager(), R.id.map);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * What the screen's geocoder finds from now on.
     */
    private void geocodes(Address... addresses) throws ReflectiveOperationException {
        // Reads the fragment's own private Geocoder by reflection so its shadow can be given the
        // results it will return.
        Field geocoder = LIMapFragment.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(fragment)).setFromLocation(Arrays.asList(addresses));
    }

    private static Address address(String street, String state, String locality, String country, String postCode) {
        Address address = new Address(Locale.US);
        if (street != null) {
            address.setAddressLine(0, street);
        }
        address.setAdminArea(state);
        address.setLocality(locality);
        address.setCountryName(country);
        address.setPostalCode(postCode);
        return address;
    }

    /**
     * Moves the map as a user would and waits for the address of its new target.
     */
    private String addressAt(double latitude, double longitude, String expected) throws InterruptedException {
        // Moving to zoom 16 changes the map target, which makes the screen look up the address of
        // the new point.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
        // The wait ends only when the label matches, so a label that never matches fails here
        // rather than at the caller's assertion.
        waitFor(() -> text(R.id.lblAddress).equals(expected));
        return text(R.id.lblAddress);
    }

    @Test
    public void theMapTargetFixAndCompassFillThePanels() throws Exception {
        open();
        geocodes(address("1 Rue de Rivoli", "Île-de-France", "Paris", "France", "75001"));
        // Clock labels show HH:mm:ss and the date label dd.MM.yyyy.
        assertTrue(text(R.id.localTimeTextView).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.gmtTimeTextView).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.dateTextView).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));

        // The outputs below match a speed of 10 m/s (10 * 3.6 = 36.0 KMH), an altitude of 100 and
        // an accuracy of 5.
        fix(10.9999999, 11.2, 100, 10, 5);
        waitFor(() -> text(R.id.lblAddress).length() > 0);
        assertEquals("1 Rue de Rivoli, Île-de-France, Paris, France, 75001", text(R.id.lblAddress));
        // 0.9999999° is 59.999994', which is 59' 59.99964", and that rounds to 60.00"; the carry
        // then makes 60', and that makes the next whole degree, 11°00'00.00".
        assertEquals("seconds and minutes carry", "11°00'00.00\" N", text(R.id.latDmsTextView));
        assertEquals("11°12'00.00\" E", text(R.id.lonDmsTextView));
        // Decimal degrees round to six places, so 10.9999999 also shows as 11.000000.
        assertEquals("11.000000°", text(R.id.latDTextView));
        assertEquals("11.200000°", text(R.id.lonDTextView));
        // Degrees-and-minutes rounds 59.999994' to 60.0000' at four places and carries the same
        // way.
        assertEquals("11°00.0000'", text(R.id.latDmTextView));
        assertEquals("11°12.0000'", text(R.id.lonDmTextView));
        assertEquals("36.0KMH", text(R.id.lblSpeed));
        assertEquals("100.0M", text(R.id.lblAlt));
        assertEquals("GPS ACCUR +/- 5.0M", text(R.id.accurTxt));
        assertEquals(16f, map.getCameraPosition().zoom, 0);

        activity.findViewById(R.id.btnImperial).performClick();
        // Imperial is 10 m/s * 2.23694 = 22.4 MPH, 100 m * 3.28084 = 328.1 F and 5 m * 3.28084 =
        // 16.4 F.
        assertEquals("22.4MPH", text(R.id.lblSpeed));
        assertEquals("328.1F", text(R.id.lblAlt));
        assertEquals("GPS ACCUR +/- 16.4F", text(R.id.accurTxt));
        assertTrue(text(R.id.txtDistance), text(R.id.txtDistance).matches("\\d+ feet"));

        // A bearing of 90 shows as 90° and the heading letter E.
        pointTo(90);
        assertEquals("90°", text(R.id.azimuthTextView));
        assertEquals("E", text(R.id.txtHeading));
        activity.findViewById(R.id.btnCompass).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layCompass).getVisibility());

        activity.findViewById(R.id.gridButton).performClick();
        assertTrue(((GridView) activity.findViewById(R.id.gridView)).isShowOnlyTarget());
        activity.findViewById(R.id.mapModeButton).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        activity.findViewById(R.id.btnArrow).performClick();
        assertTrue(activity.findViewById(R.id.btnArrow).isSelected());

        // Both links carry the fix with six decimals; the share intent is wrapped, with the real
        // intent stored under EXTRA_INTENT.
        activity.findViewById(R.id.smsButton).performClick();
        assertEquals("http://www.google.com/maps/place/11.000000,11.200000", nextStarted().getStringExtra("sms_body"));
        activity.findViewById(R.id.shareButton).performClick();
        assertEquals("http://www.google.com/maps/place/11.000000,11.200000",
                ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Zooming out first shows that the location button restores zoom 16 instead of keeping the
        // current zoom.
        map.animateCamera(CameraUpdateFactory.zoomOut());
        activity.findViewById(R.id.myLocationButton).performClick();
        assertEquals(16f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void pauseDropsTheGpsAndNetworkListeners() {
        // Enabling the network provider before opening makes the screen register a second
        // listener, giving the count of 2 below.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        open();
        assertEquals(2, shadowOf(locationManager()).getLocationUpdateListeners().size());
        controller.pause();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void addressTextSkipsEmptyPartsAndNamesTheMissingOnes() throws Exception {
        open();
        // Null and empty parts are left out, and the "Unnamed Road" line is dropped too, leaving
        // only Paris.
        geocodes(address("Unnamed Road", null, "Paris", "", null));
        assertEquals("Paris", addressAt(48.8566, 2.3522, "Paris"));

        // When nothing remains after dropping "Unnamed Road" and the empty parts, the no-results
        // text is shown.
        geocodes(address("Unnamed Road", null, null, null, ""));
        assertEquals("Sorry no results found", addressAt(48.86, 2.35, "Sorry no results found"));

        // The remaining parts are joined with ", ".
        geocodes(address("10 Downing Street", null, "London", null, null));
        assertEquals("10 Downing Street, London", addressAt(51.5, -0.12, "10 Downing Street, London"));
        // An empty result list gives the same no-results text.
        geocodes();
        assertEquals("Sorry no results found", addressAt(51.51, -0.12, "Sorry no results found"));

        // With no active network the label says so instead of showing geocoder results.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No Internet Connection", addressAt(51.52, -0.12, "No Internet Connection"));
    }

    @Test
    public void scaleLabelShowsAFifthOfTheMapWidthInTheChosenUnits() {
        open();
        LatLng paris = new LatLng(48.8566, 2.3522);
        // At zoom 16 the scale shows whole meters; at zoom 10 it shows kilometers with up to two
        // decimals.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(paris, 16));
        idle();
        assertTrue(text(R.id.txtDistance), text(R.id.txtDistance).matches("\\d+ m"));
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(paris, 10));
        idle();
        assertTrue(text(R.id.txtDistance), text(R.id.txtDistance).matches("\\d+(\\.\\d{1,2})? km"));

        // Switching to imperial updates the label at once, in miles at zoom 10 and in feet at zoom
        // 16.
        activity.findViewById(R.id.btnImperial).performClick();
        assertTrue(text(R.id.txtDistance), text(R.id.txtDistance).matches("\\d+(\\.\\d{1,2})? miles"));
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(paris, 16));
        idle();
        assertTrue(text(R.id.txtDistance), text(R.id.txtDistance).matches("\\d+ feet"));
    }
}
