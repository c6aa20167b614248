/*
 * Request to add a track to a named playlist, carrying the like type, the service's access and
 * refresh tokens, the member guid, a separate CMS access token and two free extra fields.
 */
package com.belvevia.Babylon.dto.spotify;

public class SpotifyAddPlaylistRequest {
    public String playlistName;
    public String trackId;
    public String trackName;
    public String likeType;
    public String spotifyAccessToken;
    public String spotifyRefreshToken;
    public String memberGuid;
    public String cmsAccessToken;
    public String extra1;
    public String extra2;

    public SpotifyAddPlaylistRequest() {

    }
}
