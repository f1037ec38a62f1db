package com.bradevo.gpsst;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.activeandroid.ActiveAndroid;
import com.bradevo.gpsst.utils.AppManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Readies what the screens use at once (saved options, the image loader, the trip database) and
 * counts the started screens, so that ads only show while one of them is visible.
 */
public class NVApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Local broadcast that asks the launcher to try an interstitial.
     */
    public static final String SHOW_AD = "com.bradevo.gpsst.SHOW_AD";

    private static Context context;
    private static int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        startedActivities = 0;
        AppManager.persistentData = getSharedPreferences("gpsst", MODE_PRIVATE);
        AppManager.getInstance().load();
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
        ActiveAndroid.initialize(this);
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isAnyActivityVisible() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
