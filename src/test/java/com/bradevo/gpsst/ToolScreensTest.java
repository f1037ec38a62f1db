package com.bradevo.gpsst;

import static com.bradevo.gpsst.Device.addCompassSensors;
import static com.bradevo.gpsst.Device.nextStarted;
import static com.bradevo.gpsst.Device.pointTo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {
    @Test
    public void compassTurnsItsArrowAndOpensTheSettings() {
        addCompassSensors();
        MainActivity compass = Robolectric.buildActivity(MainActivity.class).setup().get();
        pointTo(225);
        assertEquals("225° SW", ((TextView) compass.findViewById(R.id.txtAzimuth)).getText().toString());
        assertEquals(-225, compass.findViewById(R.id.imgCompass).getRotation(), 0.5);
        compass.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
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
