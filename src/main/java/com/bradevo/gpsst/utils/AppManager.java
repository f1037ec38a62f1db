package com.bradevo.gpsst.utils;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.bradevo.gpsst.NVApplication;

/**
 * Holds the options the settings screen edits, kept in persistentData, and small helpers the
 * screens share.
 */
public class AppManager {
    /**
     * The app's saved values; NVApplication opens it at start.
     */
    public static SharedPreferences persistentData;
    private static AppManager instance;

    public boolean isTrueNorth;
    public boolean isMetric;
    /**
     * 0 blue, 1 black, 2 green.
     */
    public int themeType;
    /**
     * 0, 1 or 2: the coordinate format chosen in settings.
     */
    public int cordType;

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void load() {
        isTrueNorth = persistentData.getBoolean("isTrueNorth", false);
        isMetric = persistentData.getBoolean("isMetric", true);
        themeType = persistentData.getInt("themeType", 0);
        cordType = persistentData.getInt("cordType", 0);
    }

    public void save() {
        persistentData.edit().putBoolean("isTrueNorth", isTrueNorth).putBoolean("isMetric", isMetric)
                .putInt("themeType", themeType).putInt("cordType", cordType).apply();
    }

    public float pxFromDp(float dp) {
        return dp * NVApplication.getContext().getResources().getDisplayMetrics().density;
    }

    public void showAToast(String text) {
        Toast.makeText(NVApplication.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hours of moving time: the elapsed time less the paused time, both in milliseconds.
     */
    public float smGetHours(long elapsedTimeInMilliSeconds, long pausedTimeInMilliSeconds) {
        return (elapsedTimeInMilliSeconds - pausedTimeInMilliSeconds) / 3600000f;
    }
}
