/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which no package
 * registry serves. Only the members that map/GoogleMapActivity calls; no tiles are drawn.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
