/* Stand-in for the Google Maps SDK (needs Play services and its renderer): a marker on the map. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;
    private LatLng position;
    private float rotation;

    public Marker(MarkerOptions options) {
        title = options.title;
        position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
