/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which no package
 * registry serves. Only the members that map/GoogleMapActivity calls; no tiles are drawn.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng mPosition;
    private final String mTitle;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mPosition = options.position;
        mTitle = options.title;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void remove() {
    }
}
