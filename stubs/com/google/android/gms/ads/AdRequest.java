/* Stand-in for Google Mobile Ads (not served; it needs the ad service): an empty ad request. */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
