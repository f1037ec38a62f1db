/*
 * Loads each font from the app's assets at most once per path and hands back the shared instance
 * on later calls.
 */
package com.bradevo.gpsst.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from assets once and kept, keyed by their asset path.
 */
public class Typefaces {
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static Typeface get(Context context, String assetPath) {
        if (assetPath == null) {
            return null;
        }
        // The lock covers both the check and the put, so two threads asking for the same path do
        // not both load it.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    cache.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
                } catch (RuntimeException e) {
                    // A failed load stores nothing, so the caller gets null now and a later call
                    // tries again.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
