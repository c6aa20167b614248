/*
 * Creating the singleton starts and binds SpotifyPlayerService. Play requests remember the uri;
 * with a valid session they go to the service, and otherwise SpotifyHelper logs in and calls back
 * here. The service reports player states through handlePlayerState, which updates
 * spotifyPlayerState through setPlayState. setPlayState redraws the player fragment and the
 * notification only when the state actually changes.
 */
package com.belvevia.Babylon.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.service.SpotifyPlayerService;
import com.belvevia.Babylon.spotify.SpotifyHelper;
import com.belvevia.Babylon.spotify.SpotifySession;
import com.belvevia.Babylon.ui.MainFragment;
import com.belvevia.Babylon.ui.SpotifyPlayerFragment;
import com.belvevia.Babylon.ui.SpotifyState1Fragment;
import com.belvevia.Babylon.ui.SpotifyState2Fragment;
import com.spotify.sdk.android.player.PlayerState;

/**
 * The Spotify player front end, twin of RadioManager. It starts and binds SpotifyPlayerService,
 * plays through it once the Spotify session is valid (or after login), and passes the player's
 * state and track to SpotifyPlayerFragment.
 */
public class SpotifyPlayerManager {

    public enum BBPlayerPlayState {
        PLAYING, PAUSED, STOPPED
    }

    private static SpotifyPlayerManager sInstance = null;

    public SpotifyPlayerFragment playerFragment;
    public SpotifyState1Fragment state1Fragment;
    public SpotifyState2Fragment state2Fragment;
    public MainFragment mainFragment;

    /**
     * Null until the binding connects and again after a disconnect; every call into it below
     * checks for that first.
     */
    public SpotifyPlayerService spotifyPlayerService;

    /**
     * Starts as STOPPED; changes only through setPlayState.
     */
    public BBPlayerPlayState spotifyPlayerState = BBPlayerPlayState.STOPPED;
    // The uri last asked for; play after a pause asks for it again
    public String spotifyPlayerUri;
    /**
     * The last track the player reported, whether it was playing or not.
     */
    public String currentTrackUri;
    public String lastTrackUriThatAddedToSpotiftPlaylist;

    // The track whose texts the player fragment last fetched, and that fragment
    private String mReportedTrackUri;
    private SpotifyPlayerFragment mReportedFragment;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            spotifyPlayerService = ((SpotifyPlayerService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            spotifyPlayerService = null;
        }
    };

    public static SpotifyPlayerManager getInstance() {
        if (sInstance == null) {
            sInstance = new SpotifyPlayerManager();
        }
        return sInstance;
    }

    private SpotifyPlayerManager() {
        Context context = Application.getContext();
        Intent intent = new Intent(context, SpotifyPlayerService.class);
        context.startService(intent);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void setState1Fragment(SpotifyState1Fragment fragment) {
        state1Fragment = fragment;
    }

    public void setState2Fragment(SpotifyState2Fragment fragment) {
        state2Fragment = fragment;
    }

    /**
     * Plays uri with a valid session. Otherwise SpotifyHelper logs in and, once the token is
     * swapped, calls this again with tokenJustObtained.
     */
    public void startPlayingWithUrl(String uri, boolean tokenJustObtained) {
        if (tokenJustObtained) {
            // SpotifyHelper started the loading animation for the token swap
            ShareManager.shareManager.mainActivity.stopAnimating();
        }

        // A null uri returns only after the animation is stopped, so a finished login always
        // clears the spinner.
        if (uri == null) {
            return;
        }
        // Remembered even when playback has to wait for a login.
        spotifyPlayerUri = uri;

        // With a valid session, playback starts at once if the service has bound; if it has not,
        // the request is dropped.
        if (SpotifySession.getSharedSession().isValid()) {
            if (spotifyPlayerService != null) {
                spotifyPlayerService.play(uri, SpotifySession.getSharedSession().accessToken);
            }
        } else if (!tokenJustObtained) {
            // Only a first attempt starts the login. After a fresh token an invalid session stops
            // here, so a failed token swap cannot start the login again.
            SpotifyHelper.startPlayingWithUrl(uri);
        }
    }

    public void pausePlaying() {
        if (spotifyPlayerService != null) {
            spotifyPlayerService.pause();
        }
        // The state changes even when the service is not bound, so the fragment still shows
        // paused.
        setPlayState(BBPlayerPlayState.PAUSED);
    }

    public void stopPlaying() {
        if (spotifyPlayerService != null) {
            spotifyPlayerService.stop();
        }
        setPlayState(BBPlayerPlayState.STOPPED);
    }

    /**
     * What SpotifyPlayerService reads from the player: the play state, and on a new track its
     * texts through SpotifyPlayerFragment.updateTrackInfo.
     */
    public void handlePlayerState(PlayerState playerState) {
        if (playerState.playing) {
            // A report that is not playing moves only PLAYING to PAUSED, so STOPPED is never
            // turned into PAUSED here.
            setPlayState(BBPlayerPlayState.PLAYING);
        } else if (spotifyPlayerState == BBPlayerPlayState.PLAYING) {
            // paused, or the track came to its end
            setPlayState(BBPlayerPlayState.PAUSED);
        }

        currentTrackUri = playerState.trackUri;

        // a new player fragment (the activity was made again) needs the texts as well; a track
        // left paused is reported when it plays, with the session it plays on
        if (playerFragment != null && playerState.playing && playerState.trackUri != null
                && (!playerState.trackUri.equals(mReportedTrackUri) || playerFragment != mReportedFragment)) {
            // The same track reported again to the same fragment is skipped. A new track, or a new
            // fragment for the same track, is reported once.
            mReportedTrackUri = playerState.trackUri;
            mReportedFragment = playerFragment;
            playerFragment.updateTrackInfo(playerState, playerState.trackUri, playerState.durationInMs, playerState.positionInMs);
        }
    }

    /**
     * The player could not be made.
     */
    public void handlePlayerError() {
        setPlayState(BBPlayerPlayState.STOPPED);
    }

    private void setPlayState(BBPlayerPlayState state) {
        // Repeated states do nothing, so the frequent player reports redraw only on an actual
        // change.
        if (spotifyPlayerState == state) {
            return;
        }
        spotifyPlayerState = state;

        if (playerFragment != null) {
            playerFragment.updatePlayerState();
        }
        if (spotifyPlayerService != null) {
            // The notification receives true for PAUSED and STOPPED, and false for PLAYING.
            spotifyPlayerService.updateNotification(state != BBPlayerPlayState.PLAYING);
        }
    }
}
