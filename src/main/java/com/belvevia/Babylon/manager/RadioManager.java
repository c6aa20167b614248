/*
 * Creating the singleton starts and binds RadioPlayerService. Until the binding connects, mService
 * is null and the setters, play and stop quietly do nothing, while the panels wait in this class's
 * fields. On connection the panels are copied to the service, and this manager becomes the
 * callback of the service's player. From then on the player's reports come back here and are
 * passed to the service to redraw its buttons and notification.
 */
package com.belvevia.Babylon.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.other.RadioPlayerCallback2;
import com.belvevia.Babylon.service.RadioPlayerService;
import com.belvevia.Babylon.service.RadioServiceClient;
import com.belvevia.Babylon.service.dto.radio.RadioChannel;
import com.belvevia.Babylon.service.dto.radio.RadioSong;
import com.belvevia.Babylon.ui.RadioFragment;
import com.belvevia.Babylon.ui.RadioState1Fragment;
import com.belvevia.Babylon.ui.RadioState2Fragment;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The radio front end. It starts and binds RadioPlayerService, whose RadioPlayer2 plays the
 * stream, hands it the two player panels, and plays, stops and reports through it.
 */
public class RadioManager implements RadioPlayerCallback2 {

    /**
     * Size of a player panel, for the radio and for Spotify.
     */
    public enum BBPlayerState {
        HIDDEN, LITTLE, FULL
    }

    public enum BBAnimatedStyle {
        ANIMATED, NOT_ANIMATED
    }

    private static RadioManager sInstance = null;

    public RadioFragment radioFragment;
    public RadioState1Fragment state1Fragment;
    public RadioState2Fragment state2Fragment;
    // Written by RadioFragment's polling thread
    public volatile RadioSong currentSong;

    /**
     * Null until the binding connects and again after a disconnect.
     */
    private RadioPlayerService mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((RadioPlayerService.LocalBinder) binder).getService();
            // Panels set before the connection exist only in this class's fields; copying them
            // here brings the service up to date.
            mService.state1Fragment = state1Fragment;
            mService.state2Fragment = state2Fragment;
            // From here on, play, stop and error reports from the player reach the
            // RadioPlayerCallback2 methods below.
            mService.mRadioPlayer.setCallback(RadioManager.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * The first call also starts and binds the service through the constructor.
     */
    public static RadioManager getInstance() {
        if (sInstance == null) {
            sInstance = new RadioManager();
        }
        return sInstance;
    }

    // Started as well as bound, so the stream outlives the activity
    private RadioManager() {
        Context context = Application.getContext();
        Intent intent = new Intent(context, RadioPlayerService.class);
        context.startService(intent);
        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected comes later, so
        // mService is still null when this constructor returns.
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void setState1Fragment(RadioState1Fragment fragment) {
        state1Fragment = fragment;
        // If the service is not bound yet, it receives this panel in onServiceConnected instead.
        if (mService != null) {
            mService.state1Fragment = fragment;
        }
    }

    public void setState2Fragment(RadioState2Fragment fragment) {
        state2Fragment = fragment;
        if (mService != null) {
            mService.state2Fragment = fragment;
        }
    }

    public void setRadioSong(RadioSong song) {
        // Dropped when the service is not bound yet.
        if (mService != null) {
            mService.setRadioSong(song);
        }
    }

    /**
     * Playing, buffering and paused count as playing, as in RadioPlayerService.
     */
    public boolean isRadioPlaying() {
        if (mService == null || mService.mRadioPlayer == null) {
            return false;
        }
        int state = mService.mRadioPlayer.getState();
        // STATE_NONE, STATE_STOPPED and STATE_ERROR count as not playing.
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED
                || state == PlaybackStateCompat.STATE_BUFFERING;
    }

    /**
     * Plays the first stream of the first radio channel.
     */
    public void startPlayingWithUrl() {
        // The channel list is fetched on every call, so each start uses whatever stream url the
        // service lists now.
        RadioServiceClient.getChannels(new Callback<List<RadioChannel>>() {
            @Override
            public void success(List<RadioChannel> radioChannels, Response response) {
                String url = null;
                // An empty level leaves url null: no channels, or a first channel with no streams,
                // both lead to the reset below.
                if (radioChannels != null && radioChannels.size() > 0 && radioChannels.get(0).streams != null
                        && radioChannels.get(0).streams.size() > 0) {
                    url = radioChannels.get(0).streams.get(0).url;
                }

                // This also covers a service that unbound while the request was running.
                if (url == null || mService == null) {
                    resetButtons();
                    return;
                }

                // as playRadioWithUrl: the panels and the notification first, then the stream;
                // play releases any stream already playing
                mService.sendPlayingInfoNotification(true);
                mService.mRadioPlayer.play(url);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed fetch leaves the player untouched and only restores the buttons.
                resetButtons();
            }
        });
    }

    public void stopPlayer() {
        if (mService != null) {
            mService.stopPlaying();
        }
    }

    // The panels switch their button to pause on a tap; this puts back what the player does
    private void resetButtons() {
        // Nothing is redrawn when the service is not bound.
        if (mService != null) {
            mService.updateButtonAppearances();
        }
    }

    // RadioPlayerCallback2: what RadioPlayer2 reports

    @Override
    public void setCurrentMediaId(String mediaId) {
        // one stream, nothing to keep
    }

    @Override
    public void onCompletion() {
        // The end of the stream takes the same path as stopPlayer, through the service's stop.
        mService.stopPlaying();
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        // Every state the player reports (buffering, playing, stopped or error) redraws the panel
        // buttons and the notification.
        mService.updateButtonAppearances();
        mService.updateNotification(false);
    }

    @Override
    public void onError(String error) {
        // Errors from opening the stream and errors during playback both end in the service's
        // stop.
        mService.stopPlaying();
    }
}
