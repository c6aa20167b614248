/*
 * Token refresh response giving the new access token, its type and expires_in.
 */
package com.belvevia.Babylon.dto.spotify;

public class SpotifyAuthRefreshResponse {
    public String access_token;

    public String token_type;

    public int expires_in;
}
