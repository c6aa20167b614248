/*
 * Plays a single stream with one MediaPlayer at a time and tracks the playback state itself. play
 * replaces any current player and prepares the new one asynchronously, and onPrepared starts it
 * only while playback is still wanted. Each way out (stop, completion and error) clears that wish,
 * releases the player and sets the final state. State changes are reported through setState,
 * except for stop, which reports only when asked.
 */
package com.belvevia.Babylon.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.belvevia.Babylon.other.RadioPlayerCallback2;
import com.belvevia.Babylon.service.RadioPlayerService;

/**
 * The radio stream player of RadioPlayerService. It plays one stream through a MediaPlayer and
 * reports its PlaybackStateCompat state to a RadioPlayerCallback2.
 */
public class RadioPlayer2 implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    private static final String TAG = "RadioPlayer2";

    private final Context mContext;
    private MediaPlayer mMediaPlayer;
    /**
     * Moves to BUFFERING on play, to PLAYING when prepared, and to STOPPED or ERROR when the
     * player is released.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    // True from play until stop: the stream is wanted, even while it still buffers
    private boolean mPlayRequested;
    private RadioPlayerCallback2 mCallback;

    /**
     * RadioPlayerService passes itself as both: the context and the service the stream runs in.
     */
    public RadioPlayer2(Context context, RadioPlayerService service) {
        mContext = context;
    }

    public void setCallback(RadioPlayerCallback2 callback) {
        mCallback = callback;
    }

    public int getState() {
        return mState;
    }

    public boolean isPlaying() {
        // The buffering period counts too, so this is true right after play, while
        // MediaPlayer.isPlaying is still false.
        return mPlayRequested || (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    /**
     * Starts the stream at url; a stream already playing is released first.
     */
    public void play(String url) {
        // Releasing first keeps at most one MediaPlayer alive; the old one's pending prepare can
        // no longer start.
        releaseMediaPlayer();
        mPlayRequested = true;

        if (mCallback != null) {
            mCallback.setCurrentMediaId(url);
        }

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // keeps the CPU awake while the stream plays with the screen off
        mMediaPlayer.setWakeMode(mContext.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);

        try {
            mMediaPlayer.setDataSource(url);
            // prepareAsync returns at once; onPrepared or onError follows later.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.d(TAG, "cannot open stream " + url + ": " + e);
            fail("cannot open stream " + url);
            return;
        }

        // Set only after prepareAsync was accepted, so the callback hears BUFFERING and then
        // PLAYING. A failure returns above with ERROR instead.
        setState(PlaybackStateCompat.STATE_BUFFERING);
    }

    /**
     * Stops and releases the stream. With notifyListeners the callback hears STATE_STOPPED.
     */
    public void stop(boolean notifyListeners) {
        mPlayRequested = false;
        releaseMediaPlayer();
        // Assigned directly rather than through setState, so the callback hears STOPPED only when
        // notifyListeners is true.
        mState = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts only if no stop or failure came between play and preparation.
        if (mPlayRequested) {
            mp.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "media player error " + what + ", " + extra);
        fail("media player error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // a live stream ends only when the server closes it
        mPlayRequested = false;
        releaseMediaPlayer();
        setState(PlaybackStateCompat.STATE_STOPPED);
        if (mCallback != null) {
            mCallback.onCompletion();
        }
    }

    private void fail(String error) {
        mPlayRequested = false;
        releaseMediaPlayer();
        setState(PlaybackStateCompat.STATE_ERROR);
        if (mCallback != null) {
            mCallback.onError(error);
        }
    }

    private void setState(int state) {
        mState = state;
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(state);
        }
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            // Nulling the field afterwards lets a second release call, or isPlaying, see that no
            // player exists.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
