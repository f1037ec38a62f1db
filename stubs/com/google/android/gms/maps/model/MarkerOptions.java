/* Stand-in for the Google Maps SDK (needs Play services and its renderer). */
package com.google.android.gms.maps.model;

/**
 * Unlike the real map, icon and flat never reach the Marker.
 */
public final class MarkerOptions {
    String title;
    BitmapDescriptor icon;
    LatLng position;
    boolean flat;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }
}
