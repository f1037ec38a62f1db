/* Stand-in for Google Mobile Ads (not served; it needs the ad service): the listener of InterstitialAd. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
