// Stand-in for the Spotify Android SDK (player): a streaming player that plays no sound but keeps
// play state, track uri, position and duration as the real one reports them. Position follows the
// clock while playing; a track stops at its end. Duration is fixed per uri (2:30 to 5:00).
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class Player {

    public interface InitializationObserver {
        void onInitialized(Player player);

        void onError(Throwable throwable);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mTrackUri;
    private int mDurationInMs;
    private boolean mPlaying;
    // Position at mSince, and the clock reading (ms) when play last started or stopped.
    private long mPositionAtSince;
    private long mSince;

    Player(Config config) {
    }

    public synchronized void play(String uri) {
        mTrackUri = uri;
        // The long cast keeps Math.abs of Integer.MIN_VALUE positive; a hash of -7 gives 150000 +
        // 7 = 150007 ms, and any uri lands in 150000..299999 ms, not the track's real length.
        mDurationInMs = 150000 + (int) (Math.abs((long) uri.hashCode()) % 150000);
        mPositionAtSince = 0;
        mSince = SystemClock.elapsedRealtime();
        mPlaying = true;
    }

    public synchronized void pause() {
        mPositionAtSince = position();
        mSince = SystemClock.elapsedRealtime();
        mPlaying = false;
    }

    public synchronized void resume() {
        if (mTrackUri == null) {
            return;
        }
        mPositionAtSince = position();
        if (mPositionAtSince >= mDurationInMs) {
            mPositionAtSince = 0;
        }
        mSince = SystemClock.elapsedRealtime();
        mPlaying = true;
    }

    public void getPlayerState(final PlayerStateCallback callback) {
        final PlayerState state = new PlayerState();
        synchronized (this) {
            state.positionInMs = (int) position();
            // This reports false once the position reaches the duration, although mPlaying stays
            // true until pause.
            state.playing = mPlaying && state.positionInMs < mDurationInMs;
            state.trackUri = mTrackUri;
            state.durationInMs = mDurationInMs;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPlayerState(state);
            }
        });
    }

    private long position() {
        long position = mPositionAtSince;
        if (mPlaying) {
            position += SystemClock.elapsedRealtime() - mSince;
        }
        return Math.min(position, mDurationInMs);
    }
}
