/*
 * Shows a two-column grid of eight image tiles and launches a location, camera or compass tool
 * when one is tapped. Each tile's open method checks the runtime permissions that tool needs and
 * starts either the tool's activity or a permission screen. After that, the tap tries to show an
 * interstitial ad. One InterstitialAd is shared by a load path and two show paths. The load path
 * is initAdMob, then loadAds, with a retry on failure and a reload on close. The show paths are an
 * immediate show on tap and a rate-limited show on each SHOW_AD local broadcast. onDestroy
 * unregisters the receiver, drops pending retries and nulls the ad, after which loadAds does
 * nothing.
 */
package com.bradevo.gpsst;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.bradevo.gpsst.airplane.AirplaneMainActivity;
import com.bradevo.gpsst.altimeter.AltMainActivity;
import com.bradevo.gpsst.binlrs.LRSMainActivity;
import com.bradevo.gpsst.compassweather.BottomAppBarActivity;
import com.bradevo.gpsst.gpscamera.GPSCamMainActivity;
import com.bradevo.gpsst.gpscamera.GPSCamPermissionsActivity;
import com.bradevo.gpsst.li.LIMainActivity;
import com.bradevo.gpsst.speedometer.SMMainActivity;
import com.bradevo.gpsst.utils.AppManager;
import com.bradevo.gpsst.utils.GridSpacingItemDecoration;

public class BundleActivity extends AppCompatActivity {

    private InterstitialAd mInterstitialAd;
    /**
     * Time in ms of the last show made by showInterstitial. It starts at 0, so the first
     * broadcast-driven check passes. showInterstitialImmediately neither reads nor updates it.
     */
    private long lastAdShown;
    /**
     * The elapsed-time test is a strict greater-than, so exactly 60000 ms since the last show is
     * not enough.
     */
    private static final long AdInterval = 60000;//1 minute
    /**
     * Holds the retries of failed ad loads; onDestroy drops them.
     */
    private final Handler adRetryHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bundle);

        RecyclerView recView = findViewById(R.id.recView);
        recView.setHasFixedSize(true);
        final GridLayoutManager lm = new GridLayoutManager(this, 2);
        recView.setLayoutManager(lm);
        MainAdapter adapter = new MainAdapter();
        recView.setAdapter(adapter);
        final int spacing = 10;
        // The span count of 2 repeats the GridLayoutManager's column count above.
        recView.addItemDecoration(new GridSpacingItemDecoration(2, spacing, false));

        initAdMob();

        // From here until the unregister in onDestroy, every SHOW_AD local broadcast calls
        // showInterstitial.
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver, new IntentFilter(NVApplication.SHOW_AD));
    }

    private class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private class RegularViewHolder  extends  RecyclerView.ViewHolder{
            ImageView img;
            RegularViewHolder (View v){
                super(v);
                img = (ImageView)v;
            }
        }
        /**
         * Index i is both the image drawn at grid position i and the case in onBindViewHolder's
         * switch that opens a tool. Reordering this array therefore needs the same reordering in
         * the switch. An entry past index 7 would show an image that opens nothing, though the tap
         * would still reach the ad code.
         */
        private int[] arrImgs = {R.drawable.app_gps_location, R.drawable.app_speedometer, R.drawable.app_altimeter, R.drawable.app_compass, R.drawable.app_compass_camera, R.drawable.app_airplane, R.drawable.app_weather_compass, R.drawable.app_binoculars};
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView img = new ImageView(parent.getContext());
            // Converts 4 dp to pixels through AppManager and applies it as equal padding on all
            // four sides of the tile.
            int px4 = (int) AppManager.getInstance().pxFromDp(4);
            img.setPadding(px4, px4, px4, px4);
            return new RegularViewHolder(img);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final RegularViewHolder  regHolder = (RegularViewHolder)holder;
            regHolder.img.setImageResource(arrImgs[position]);
            // The lambda captures the position at bind time. The tool's activity is started first,
            // then the interstitial is shown with no minimum interval, or a load is requested if
            // none is ready.
            regHolder.itemView.setOnClickListener( (v) -> {
                    switch (position){
                        case 0:
                           getBundleActivity().openLocationInfoApp();
                            break;
                        case 1:
                            getBundleActivity().openSpeedometerApp();
                            break;
                        case 2:
                            getBundleActivity().openAltimeterApp();
                            break;
                        case 3:
                            getBundleActivity().openCompassApp();
                            break;
                        case 4:
                            getBundleActivity().openCompassCameraApp();
                            break;
                        case 5:
                            getBundleActivity().openAirplaneApp();
                            break;
                        case 6:
                            getBundleActivity().openCompassWeatherApp();
                            break;
                        case 7:
                            getBundleActivity().openBinocularsApp();
                            break;
                    }//switch
                    getBundleActivity().showInterstitialImmediately();
                }
            );
        }

        @Override
        public int getItemCount() {
            return arrImgs.length;
        }

        /**
         * Lets the listener reach the enclosing activity's private open and show methods.
         */
        private BundleActivity getBundleActivity(){
            return BundleActivity.this;
        }
    }


    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        // A null token removes every pending callback, so queued load retries never run on a
        // destroyed activity.
        adRetryHandler.removeCallbacksAndMessages(null);
        // A load still failing after this finds no ad to retry.
        mInterstitialAd = null;
        super.onDestroy();
    }

    private void initAdMob() {
        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = new InterstitialAd(this);
        // Defined in res/values/strings.xml
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

        // Closing an ad triggers the next load, and a failed load schedules a retry; this keeps an
        // ad ready for the next show.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads the next ad right after one is dismissed. loadAds ignores the call if a
                // load is already running or finished.
                loadAds();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Each failure schedules another attempt 10 s later, so loading keeps retrying
                // until it succeeds or the activity is destroyed.
                adRetryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAds();
                    }
                }, 10000);
            }
        });

        loadAds();
    }

    private void showInterstitial(){
        // Shows only when NVApplication reports a visible activity, the ad exists and is loaded,
        // and more than AdInterval has passed. For example, with the last show at t=0, a broadcast
        // at t=30000 gives 30000 > 60000, which is false, so no ad is shown. A broadcast at
        // t=61000 shows the ad and sets lastAdShown to 61000.
        if( NVApplication.isAnyActivityVisible() && mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            //Keep a minimum interval between two interstitials
            if(System.currentTimeMillis() - lastAdShown > AdInterval) {
                lastAdShown = System.currentTimeMillis();
                mInterstitialAd.show();
                return;
            }
        }

        // Reached when nothing was shown: the ad was not ready or the interval had not passed. In
        // the second case loadAds returns at once because the ad is already loaded.
        if( NVApplication.isAnyActivityVisible() ) {
            //Try to load an interstitial
            loadAds();
        }
    }

    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInterstitial();
        }
    };

    /**
     * Same checks as showInterstitial without the interval test, so a tile tap can show an ad
     * seconds after a broadcast-driven one.
     */
    private void showInterstitialImmediately(){
        if( NVApplication.isAnyActivityVisible() && mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            return;
        }

        if( NVApplication.isAnyActivityVisible() ) {
            //Try to load an interstitial
            loadAds();
        }
    }

    /**
     * After onDestroy the ad is null and this returns. A request is sent only when the ad is
     * neither loading nor loaded, so calls from taps, broadcasts, retries and ad closes never
     * start a second request while one is in flight.
     */
    private void loadAds(){
        if(mInterstitialAd == null){
            return;
        }
        if(mInterstitialAd.isLoading() || mInterstitialAd.isLoaded()){
           return;
        }

        final AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Both coarse and fine location must be granted. If either is missing, PermissionsActivity is
     * opened instead.
     */
    private void openCompassApp(){
        final int permCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        final int permFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if( (permFineLocation == PackageManager.PERMISSION_GRANTED && permCoarseLocation == PackageManager.PERMISSION_GRANTED) ){
            startActivity(new Intent(BundleActivity.this, MainActivity.class));
        }else{
            Intent intent = new Intent(this, PermissionsActivity.class);
            // The "order" extras follow tools, not grid positions: compass 1, speedometer 2,
            // altimeter 3, location info 4, airplane 5, compass weather 6. PermissionsActivity
            // receives the value.
            intent.putExtra("order", 1);
            startActivity(intent);
        }
    }

    private void openSpeedometerApp(){
        final int permCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        final int permFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if( (permFineLocation == PackageManager.PERMISSION_GRANTED && permCoarseLocation == PackageManager.PERMISSION_GRANTED) ){
            startActivity(new Intent(BundleActivity.this, SMMainActivity.class));
        }else{
            Intent intent = new Intent(this, PermissionsActivity.class);
            intent.putExtra("order", 2);
            startActivity(intent);
        }
    }

    private void openCompassWeatherApp(){
        // This tool checks only CAMERA.
        final int permCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if( (permCamera == PackageManager.PERMISSION_GRANTED)  ){
            startActivity(new Intent(BundleActivity.this, BottomAppBarActivity.class));
        }else{
            Intent intent = new Intent(this, PermissionsActivity.class);
            intent.putExtra("order", 6);
            startActivity(intent);
        }
    }

    private void openAltimeterApp(){
        final int permCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        final int permFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if( (permFineLocation == PackageManager.PERMISSION_GRANTED && permCoarseLocation == PackageManager.PERMISSION_GRANTED)  ){
            startActivity(new Intent(BundleActivity.this, AltMainActivity.class));
        }else{
            Intent intent = new Intent(this, PermissionsActivity.class);
            intent.putExtra("order", 3);
            startActivity(intent);
        }
    }

    /**
     * Checks the same location pair as the other location tools, but on denial goes to
     * GPSCamPermissionsActivity with no "order" extra.
     */
    private void openCompassCameraApp(){
        final int permCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        final int permFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if( (permFineLocation == PackageManager.PERMISSION_GRANTED && permCoarseLocation == PackageManager.PERMISSION_GRANTED) ){
            startActivity(new Intent(BundleActivity.this, GPSCamMainActivity.class));
        }else{
            Intent intent = new Intent(this, GPSCamPermissionsActivity.class);
            startActivity(intent);
        }
    }

    private void openAirplaneApp(){
        final int permCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        final int permFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if( (permFineLocation == PackageManager.PERMISSION_GRANTED && permCoarseLocation == PackageManager.PERMISSION_GRANTED) ){
            startActivity(new Intent(BundleActivity.this, AirplaneMainActivity.class));
        }else{
            Intent intent = new Intent(this, PermissionsActivity.class);
            intent.putExtra("order", 5);
            startActivity(intent);
        }
    }

    /**
     * Needs only CAMERA. On denial it goes to CameraPermissionActivity, which starts
     * LRSMainActivity itself once the permission is granted.
     */
    private void openBinocularsApp(){
        final int permCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if( permCamera == PackageManager.PERMISSION_GRANTED ){
            startActivity(new Intent(BundleActivity.this, LRSMainActivity.class));
        }else{
            startActivity(new Intent(this, CameraPermissionActivity.class));
        }
    }

    private void openLocationInfoApp(){
        final int permCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        final int permFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if( (permFineLocation == PackageManager.PERMISSION_GRANTED && permCoarseLocation == PackageManager.PERMISSION_GRANTED) ){
            startActivity(new Intent(BundleActivity.this, LIMainActivity.class));
        }else{
            Intent intent = new Intent(this, PermissionsActivity.class);
            intent.putExtra("order", 4);
            startActivity(intent);
        }
    }
}
