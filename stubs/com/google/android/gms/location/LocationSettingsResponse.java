/* Stand-in for Google Play services location (needs the Play services app). */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
}
