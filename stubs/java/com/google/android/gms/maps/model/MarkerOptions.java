// Stand-in for Google Maps (play-services-maps): what a marker is added with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String mTitle;

    /**
     * The position is dropped; a Marker keeps only the title.
     */
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }
}
