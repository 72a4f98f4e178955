/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which no package
 * registry serves. Only the members that map/GoogleMapActivity calls; no tiles are drawn.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
