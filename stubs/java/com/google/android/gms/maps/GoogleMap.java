// Stand-in for Google Maps (play-services-maps): a map that draws no tiles. It records the camera
// and the markers; each marker's title is shown as a line of text in the map view.
package com.google.android.gms.maps;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private ViewGroup mView;
    private CameraPosition mCameraPosition;

    GoogleMap() {
    }

    void attach(ViewGroup view) {
        mView = view;
        for (Marker marker : mMarkers) {
            show(marker);
        }
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * The type is ignored, and no tiles are drawn for any type.
     */
    public void setMapType(int type) {
    }

    /**
     * Ignored; the library throws a SecurityException when this is enabled without a location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        show(marker);
        return marker;
    }

    private void show(Marker marker) {
        if (mView == null) {
            return;
        }
        TextView label = new TextView(mView.getContext());
        label.setText(marker.getTitle());
        mView.addView(label);
    }
}
