/*
 * Drives the launcher screen under Robolectric. It taps each of the eight tiles, first without and
 * then with permissions, and checks which screen each tap starts and what "order" it carries. Ad
 * attempts are counted by log lines under the "Ads" tag. Ad pacing is checked by moving the
 * activity's private last-ad stamp back instead of waiting. A failed ad load is faked through the
 * ad object's private listener before the launcher is destroyed.
 */
package com.bradevo.gpsst;

import static com.bradevo.gpsst.Device.grant;
import static com.bradevo.gpsst.Device.grantLocation;
import static com.bradevo.gpsst.Device.idle;
import static com.bradevo.gpsst.Device.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.bradevo.gpsst.airplane.AirplaneMainActivity;
import com.bradevo.gpsst.altimeter.AltMainActivity;
import com.bradevo.gpsst.binlrs.LRSMainActivity;
import com.bradevo.gpsst.compassweather.BottomAppBarActivity;
import com.bradevo.gpsst.gpscamera.GPSCamMainActivity;
import com.bradevo.gpsst.gpscamera.GPSCamPermissionsActivity;
import com.bradevo.gpsst.li.LIMainActivity;
import com.bradevo.gpsst.speedometer.SMMainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BundleActivityTest {
    private ActivityController<BundleActivity> controller;

    private BundleActivity open() {
        // setup() runs create, start and resume; visible() attaches the window so the grid is laid
        // out and its tiles get view holders.
        controller = Robolectric.buildActivity(BundleActivity.class).setup().visible();
        // idle() runs whatever the main looper has queued, so posted layout and start work is done
        // before the test looks.
        idle();
        return controller.get();
    }

    private static void tap(BundleActivity activity, int tile) {
        RecyclerView grid = activity.findViewById(R.id.recView);
        // Each tap needs a view holder for its tile, so the tile must be laid out on the 360 by
        // 640 dp screen set in @Config.
        grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
        idle();
    }

    private static int adsShown() {
        return ShadowLog.getLogsForTag("Ads").size();
    }

    @Test
    public void eachTileOpensItsToolWithPermissionElseItsPermissionScreen() {
        BundleActivity activity = open();
        assertEquals(8, ((RecyclerView) activity.findViewById(R.id.recView)).getAdapter().getItemCount());

        // Without permissions, tiles 4 and 7 go to their own permission screens and the rest go to
        // the shared location gate.
        Class<?>[] gates = {PermissionsActivity.class, PermissionsActivity.class, PermissionsActivity.class, PermissionsActivity.class,
                GPSCamPermissionsActivity.class, PermissionsActivity.class, PermissionsActivity.class, CameraPermissionActivity.class};
        // -1 is also getIntExtra's default, so tiles 4 and 7 pass only when they carry no "order"
        // extra.
        int[] orders = {4, 2, 3, 1, -1, 5, 6, -1};
        for (int tile = 0; tile < 8; tile++) {
            tap(activity, tile);
            Intent intent = nextStarted();
            assertEquals("tile " + tile, gates[tile].getName(), intent.getComponent().getClassName());
            assertEquals("tile " + tile, orders[tile], intent.getIntExtra("order", -1));
        }

        grantLocation();
        grant(Manifest.permission.CAMERA);
        Class<?>[] tools = {LIMainActivity.class, SMMainActivity.class, AltMainActivity.class, MainActivity.class,
                GPSCamMainActivity.class, AirplaneMainActivity.class, BottomAppBarActivity.class, LRSMainActivity.class};
        for (int tile = 0; tile < 8; tile++) {
            tap(activity, tile);
            assertEquals("tile " + tile, tools[tile].getName(), nextStarted().getComponent().getClassName());
        }
        // 16 is the two rounds of eight taps, with one logged attempt for each tap.
        assertEquals("every tap tries an interstitial", 16, adsShown());
    }

    /**
     * The launcher reads the wall clock, which the looper's fake time does not move: the last
     * ad's stamp is moved back instead.
     */
    private static void minutePasses(BundleActivity activity) throws ReflectiveOperationException {
        Field lastAdShown = BundleActivity.class.getDeclaredField("lastAdShown");
        lastAdShown.setAccessible(true);
        // 61 000 ms is just over a minute, so the next SHOW_AD finds the interval has passed.
        lastAdShown.setLong(activity, lastAdShown.getLong(activity) - 61_000);
    }

    @Test
    public void showAdBroadcastShowsAtMostOneAdAMinuteWhileAScreenIsVisible() throws Exception {
        BundleActivity activity = open();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        broadcasts.sendBroadcast(new Intent(NVApplication.SHOW_AD));
        idle();
        assertEquals(1, adsShown());

        broadcasts.sendBroadcast(new Intent(NVApplication.SHOW_AD));
        idle();
        assertEquals("held back by the interval", 1, adsShown());

        minutePasses(activity);
        broadcasts.sendBroadcast(new Intent(NVApplication.SHOW_AD));
        idle();
        assertEquals(2, adsShown());

        minutePasses(activity);
        // The stamp was already moved back a minute, so once the screen is paused and stopped only
        // the lack of a visible screen can hold the ad back.
        controller.pause().stop();
        broadcasts.sendBroadcast(new Intent(NVApplication.SHOW_AD));
        idle();
        assertEquals("no ad while no screen is visible", 2, adsShown());
    }

    @Test
    public void aFailedAdLoadIsNotRetriedOnceTheLauncherIsGone() throws Exception {
        BundleActivity activity = open();
        Field ad = BundleActivity.class.getDeclaredField("mInterstitialAd");
        ad.setAccessible(true);
        Field listener = InterstitialAd.class.getDeclaredField("listener");
        listener.setAccessible(true);
        // The ad service answers that no ad could be loaded, as it does with no network.
        ((AdListener) listener.get(ad.get(activity))).onAdFailedToLoad(2);
        // Destroying the launcher after the failure checks that no delayed reload outlives it.
        controller.pause().stop().destroy();
        idle();
        // getNextScheduledTaskTime is Duration.ZERO when nothing is queued on the main looper, so
        // any pending delayed task fails this check.
        assertEquals("no retry is left waiting", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
