// Stand-in for the Spotify Android SDK (player): what a player is created with. The stand-in
// player streams nothing, so it needs neither the token nor the client id.
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    public Config(Context context, String oauthToken, String clientId) {
    }
}
