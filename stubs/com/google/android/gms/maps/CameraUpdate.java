/* Stand-in for the Google Maps SDK (needs Play services and its renderer): a camera move to apply. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public interface CameraUpdate {
    CameraPosition apply(CameraPosition from, float density);
}
