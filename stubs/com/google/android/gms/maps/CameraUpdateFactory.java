/* Stand-in for the Google Maps SDK (needs Play services and its renderer). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds updates as plain functions of the current camera and screen density, unlike the real
 * factory, which throws until the Maps SDK is initialised.
 */
public final class CameraUpdateFactory {
    public static CameraUpdate zoomIn() {
        return (from, density) -> new CameraPosition(from.target, Projection.clampZoom(from.zoom + 1), from.bearing);
    }

    public static CameraUpdate zoomOut() {
        return (from, density) -> new CameraPosition(from.target, Projection.clampZoom(from.zoom - 1), from.bearing);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return (from, density) -> new CameraPosition(latLng, Projection.clampZoom(zoom), from.bearing);
    }

    /** Fits the bounds into a width x height pixel box less the padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return (from, density) -> {
            double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
            double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
            double tile = 256 * density;
            double scale = Math.min((width - 2.0 * padding) / ((east - west) * tile), (height - 2.0 * padding) / ((south - north) * tile));
            LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
            return new CameraPosition(center, Projection.clampZoom((float) (Math.log(scale) / Math.log(2))), 0);
        };
    }
}
