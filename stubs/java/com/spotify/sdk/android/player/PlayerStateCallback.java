// Stand-in for the Spotify Android SDK (player): receives a PlayerState.
package com.spotify.sdk.android.player;

public interface PlayerStateCallback {
    void onPlayerState(PlayerState playerState);
}
