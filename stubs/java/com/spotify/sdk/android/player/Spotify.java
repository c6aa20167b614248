// Stand-in for the Spotify Android SDK (player): the factory that hands out the Player. The
// InitializationObserver hears onInitialized on the main looper.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class Spotify {

    private static final Map<Object, Player> sPlayers = new HashMap<Object, Player>();

    /** One player per owner (the object that later destroys it). */
    public static Player getPlayer(Config config, Object owner, final Player.InitializationObserver observer) {
        Player player = sPlayers.get(owner);
        if (player == null) {
            player = new Player(config);
            sPlayers.put(owner, player);
        }
        final Player ready = player;
        if (observer != null) {
            // onError is never called here; every request succeeds.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    observer.onInitialized(ready);
                }
            });
        }
        return player;
    }

    public static void destroyPlayer(Object owner) {
        Player player = sPlayers.remove(owner);
        if (player != null) {
            player.pause();
        }
    }
}
