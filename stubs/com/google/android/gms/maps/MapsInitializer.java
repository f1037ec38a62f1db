/* Stand-in for the Google Maps SDK (needs Play services and its renderer): nothing to ready. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
