/*
 * Robolectric tests that drive the settings screen by clicking its option buttons and then reading
 * view backgrounds and started intents. The first test checks that each clicked option gets the
 * selected background while the other option in its group has none. It then destroys the activity
 * and reloads the shared AppManager singleton to prove the choices were stored, and reopens the
 * screen to check the stored theme. The second test checks the intents started by the rate,
 * support and share buttons, read through Device.nextStarted, and that Back finishes the screen.
 */
package com.bradevo.gpsst;

import static com.bradevo.gpsst.Device.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bradevo.gpsst.utils.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Background colour a highlighted option button must carry; an option that is not highlighted
     * has no background, which background() reports as 0.
     */
    private static final int SELECTED = Color.parseColor("#303741");

    /**
     * Returns 0 when the view has no background, so an unselected button can be asserted with 0;
     * any background that is not a ColorDrawable would fail the cast with ClassCastException.
     */
    private static int background(SettingsActivity activity, int id) {
        View view = activity.findViewById(id);
        return view.getBackground() == null ? 0 : ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * True only for a BitmapDrawable that holds an actual bitmap, which tells an image theme apart
     * from a plain colour theme.
     */
    private static boolean showsImage(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    @Test
    public void optionsAreHighlightedAndSurviveARestart() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        assertEquals("metric by default", SELECTED, background(activity, R.id.btnMetric));
        assertEquals(0, background(activity, R.id.btnImperial));

        // One click per group (units, north, coordinate format, theme); afterwards only the
        // clicked button in each group should be highlighted.
        activity.findViewById(R.id.btnImperial).performClick();
        activity.findViewById(R.id.btnTrue).performClick();
        activity.findViewById(R.id.btnDegree3).performClick();
        activity.findViewById(R.id.btnGreen).performClick();
        assertEquals(SELECTED, background(activity, R.id.btnImperial));
        assertEquals(0, background(activity, R.id.btnMetric));
        assertEquals(SELECTED, background(activity, R.id.btnTrue));
        assertEquals(0, background(activity, R.id.btnMagnetic));
        assertEquals(SELECTED, background(activity, R.id.btnDegree3));
        assertEquals(0, background(activity, R.id.btnDegree1));
        ImageView bgTheme = activity.findViewById(R.id.bgTheme);
        // The green theme is a plain colour background, not an image.
        assertFalse(showsImage(bgTheme));
        assertEquals(Color.parseColor("#1a422c"), ((ColorDrawable) bgTheme.getBackground()).getColor());

        // The activity is destroyed before load(), so the values read back come from storage
        // rather than from the live screen.
        controller.pause().stop().destroy();
        AppManager manager = AppManager.getInstance();
        // The fields are first set opposite to the clicked choices, so the asserts below only pass
        // if load() really overwrote them.
        manager.isMetric = true;
        manager.isTrueNorth = false;
        manager.load();
        assertFalse(manager.isMetric);
        assertTrue(manager.isTrueNorth);
        // The clicked Degree3 and Green options are both expected to be stored as 2.
        assertEquals(2, manager.cordType);
        assertEquals(2, manager.themeType);

        // A fresh activity must highlight Green from the stored theme without any click.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(SELECTED, background(again, R.id.btnGreen));
        again.findViewById(R.id.btnBlack).performClick();
        assertEquals(Color.BLACK, ((ColorDrawable) ((ImageView) again.findViewById(R.id.bgTheme)).getBackground()).getColor());
        again.findViewById(R.id.btnBlue).performClick();
        // Unlike Black and Green, Blue is expected to show a bitmap rather than a colour.
        assertTrue(showsImage(again.findViewById(R.id.bgTheme)));
    }

    @Test
    public void supportTellAFriendAndBack() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.btnRateApp).performClick();
        // Rating starts an intent whose data is a store URI naming this package.
        assertEquals("market://details?id=com.bradevo.gpsst", nextStarted().getData().toString());

        activity.findViewById(R.id.btnSupport).performClick();
        Intent email = nextStarted();
        assertEquals("message/rfc822", email.getType());
        // Support starts an email intent with the message/rfc822 type; only the first recipient is
        // checked.
        assertEquals("support@gpsst.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        activity.findViewById(R.id.btnTellAFriend).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Tell-a-friend wraps a send intent in a chooser, and the shared text must name this
        // package id.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("id=com.bradevo.gpsst"));

        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
