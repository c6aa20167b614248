/*
 * Bean for one track row in a program listing, holding its name, artist, description and image
 * URL, plus a flag marking the last item.
 */
package com.belvevia.Babylon.service.dto.radio;

public class RadioProgramTrack {
    private String trackName;
    private String trackArtistName;
    private String trackDescription;
    private String trackImageUrl;

    /**
     * Defaults to false, so only an item a caller explicitly marks with setIsLastItem(true)
     * reports being last.
     */
    private boolean isLastItem = false;

    public String getTrackImageUrl() {
        return trackImageUrl;
    }

    public void setTrackImageUrl(String trackImageUrl) {
        this.trackImageUrl = trackImageUrl;
    }

    public String getTrackDescription() {
        return trackDescription;
    }

    public void setTrackDescription(String trackDescription) {
        this.trackDescription = trackDescription;
    }

    public String getTrackArtistName() {
        return trackArtistName;
    }

    public void setTrackArtistName(String trackArtistName) {
        this.trackArtistName = trackArtistName;
    }

    public String getTrackName() {
        return trackName;
    }

    public boolean isLastItem() {
        return isLastItem;
    }

    public void setIsLastItem(boolean lastItem) {
        isLastItem = lastItem;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }
}
