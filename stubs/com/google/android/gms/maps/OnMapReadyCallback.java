/* Stand-in for the Google Maps SDK (needs Play services and its renderer). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
