// Stand-in for Google Maps (play-services-maps): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String mTitle;

    public Marker(MarkerOptions options) {
        mTitle = options.getTitle();
    }

    public String getTitle() {
        return mTitle;
    }
}
