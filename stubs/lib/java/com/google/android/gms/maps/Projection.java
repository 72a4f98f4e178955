/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which no package
 * registry serves. Only the members that map/GoogleMapActivity calls; no tiles are drawn.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/** Screen points to coordinates at a fixed scale of 10000 pixels a degree. */
public final class Projection {
    private static final double SCALE = 10000;

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(location.longitude * SCALE),
                (int) Math.round(-location.latitude * SCALE));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(-point.y / SCALE, point.x / SCALE);
    }
}
