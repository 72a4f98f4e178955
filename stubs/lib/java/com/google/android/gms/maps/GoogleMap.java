/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which no package
 * registry serves. Only the members that map/GoogleMapActivity calls; no tiles are drawn.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/** The map: markers, listeners and a camera. */
public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
    public interface OnMapClickListener {
        void onMapClick(com.google.android.gms.maps.model.LatLng point);
    }
    public interface OnMapLongClickListener {
        void onMapLongClick(com.google.android.gms.maps.model.LatLng point);
    }
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private OnCameraChangeListener mCameraListener;
    private CameraPosition mCamera;
    private final Projection mProjection = new Projection();

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    /** The camera moves at once; the listener hears of it on the main thread afterwards. */
    public void animateCamera(CameraUpdate update) {
        mCamera = new CameraPosition(update.target, update.zoom, 0, 0);
        final CameraPosition position = mCamera;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCameraListener != null) {
                    mCameraListener.onCameraChange(position);
                }
            }
        });
    }

    public Projection getProjection() {
        return mProjection;
    }
}
