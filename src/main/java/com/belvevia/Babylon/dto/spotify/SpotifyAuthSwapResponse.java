/*
 * Token swap response giving the access and refresh tokens, the token type and expires_in.
 */
package com.belvevia.Babylon.dto.spotify;

public class SpotifyAuthSwapResponse {
    public String access_token;
    public String refresh_token;
    public String token_type;
    public int expires_in;
}
