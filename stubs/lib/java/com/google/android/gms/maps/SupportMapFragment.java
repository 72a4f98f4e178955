/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which no package
 * registry serves. Only the members that map/GoogleMapActivity calls; no tiles are drawn.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** The fragment that holds the map; it shows a plain view. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }
}
