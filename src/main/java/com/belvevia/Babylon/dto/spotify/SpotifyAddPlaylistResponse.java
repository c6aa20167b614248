/*
 * Response to adding a track to a playlist, in which data holds the success result and error holds
 * the failure details, each as a non-static inner class.
 */
package com.belvevia.Babylon.dto.spotify;

public class SpotifyAddPlaylistResponse {

    public SpotifyAddPlaylistSuccessResponse data;
    public SpotifyAddPlaylistErrorResponse error;

    public class SpotifyAddPlaylistSuccessResponse {
        public String plalistName;
        public String spotifyTrackId;
        public boolean isPlaylistNew;
    }

    public class SpotifyAddPlaylistErrorResponse {
        public int errorCode;
        public String errorDescription;
    }
}
