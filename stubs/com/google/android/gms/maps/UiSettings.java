/* Stand-in for the Google Maps SDK (needs Play services and its renderer): the map's control switches. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomGestures = true, rotateGestures = true, compass = true, zoomControls, myLocationButton = true;

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
