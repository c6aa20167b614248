/*
 * Bound service around one Spotify SDK Player. Clients bind, take the service from LocalBinder and
 * call play, pause or stop, which read the player state once they have acted. A read that finds
 * the player playing queues another read one second later on the main thread, so polling lasts
 * only as long as playback. Whether updateNotification shows or cancels the ongoing notification
 * depends on the play state held by SpotifyPlayerManager, not on this service's own fields.
 * onDestroy cancels the poll and releases the player.
 */
package com.belvevia.Babylon.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.SpotifyPlayerManager;
import com.belvevia.Babylon.spotify.SpotifyHelper;
import com.belvevia.Babylon.ui.MainActivity;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerState;
import com.spotify.sdk.android.player.PlayerStateCallback;
import com.spotify.sdk.android.player.Spotify;

/**
 * The Spotify twin of RadioPlayerService: it holds the SDK Player, its last state, the texts of
 * the track and the notification. Every state it reads goes to SpotifyPlayerManager.
 */
public class SpotifyPlayerService extends Service {

    /**
     * A fixed id, so notify replaces the same notification and cancel removes it; it is also the
     * PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 11;

    /**
     * Null until onInitialized sets it, and null again after onDestroy. pause, stop and
     * readPlayerState check it, while startPlayer runs only once it is set.
     */
    public Player mPlayer;
    public PlayerState spotifyPlayerState;

    // Filled by SpotifyPlayerFragment from the Web API
    public String trackName;
    public String artistName;
    public String albumName;

    /**
     * Together with mPaused, this decides in startPlayer whether a play resumes or restarts. stop
     * clears it, so a later play of the same uri restarts.
     */
    private String mPlayerUri;
    private boolean mPaused;

    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Uses the main looper, so the polls run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // Reads the player state every second while it plays, so a track change or the end is heard
    private final Runnable mStatePoll = new Runnable() {
        @Override
        public void run() {
            readPlayerState();
        }
    };

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public SpotifyPlayerService getService() {
            return SpotifyPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mStatePoll);
        // The player was obtained with this service as its owner, so this service releases it.
        Spotify.destroyPlayer(this);
        mPlayer = null;
        super.onDestroy();
    }

    /**
     * Plays uri; the same uri after a pause resumes it. The player is made on first use with the
     * session's access token.
     */
    public void play(final String uri, String accessToken) {
        if (mPlayer == null) {
            Config config = new Config(this, accessToken, SpotifyHelper.SPOTIFY_CLIENT_ID);
            // Initialization is asynchronous: play returns at once, and the uri starts from
            // onInitialized.
            Spotify.getPlayer(config, this, new Player.InitializationObserver() {
                @Override
                public void onInitialized(Player player) {
                    mPlayer = player;
                    startPlayer(uri);
                }

                @Override
                public void onError(Throwable throwable) {
                    // mPlayer stays null, so the next play tries initialization again.
                    SpotifyPlayerManager.getInstance().handlePlayerError();
                }
            });
        } else {
            startPlayer(uri);
        }
    }

    private void startPlayer(String uri) {
        // play(A), pause(), play(A) resumes A where it stopped. play(A), pause(), play(B) starts B
        // from its beginning. play(A), stop(), play(A) starts A over, because stop cleared
        // mPlayerUri.
        if (mPaused && uri.equals(mPlayerUri)) {
            mPlayer.resume();
        } else {
            mPlayer.play(uri);
        }
        mPlayerUri = uri;
        mPaused = false;
        readPlayerState();
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
            mPaused = true;
            readPlayerState();
        }
    }

    /**
     * Ends playback; a later play starts the uri from the beginning.
     */
    public void stop() {
        if (mPlayer != null) {
            mPlayer.pause();
            mPaused = false;
            mPlayerUri = null;
            readPlayerState();
        }
    }

    private void readPlayerState() {
        // Cancels any pending poll first, so at most one is queued. A new one is queued only from
        // the callback while the player reports playing, so polling stops by itself once playback
        // pauses or ends.
        mHandler.removeCallbacks(mStatePoll);
        if (mPlayer == null) {
            return;
        }
        mPlayer.getPlayerState(new PlayerStateCallback() {
            @Override
            public void onPlayerState(PlayerState playerState) {
                spotifyPlayerState = playerState;
                SpotifyPlayerManager.getInstance().handlePlayerState(playerState);
                if (playerState.playing) {
                    mHandler.removeCallbacks(mStatePoll);
                    mHandler.postDelayed(mStatePoll, 1000);
                }
            }
        });
    }

    /**
     * Shows the track while the player plays, removes the notification otherwise or when forced.
     */
    public void updateNotification(boolean forceToStop) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Decides from the manager's play state, not from spotifyPlayerState, so no SDK state has
        // to have arrived yet.
        if (forceToStop || SpotifyPlayerManager.getInstance().spotifyPlayerState != SpotifyPlayerManager.BBPlayerPlayState.PLAYING) {
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }

        // Tapping the notification opens MainActivity. FLAG_UPDATE_CURRENT updates an existing
        // PendingIntent with the same request code instead of making a new one.
        Intent intent = new Intent(Application.getContext(), MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(Application.getContext(), NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(Application.getContext());
        }
        mNotificationBuilder.setSmallIcon(R.drawable.small_icon)
                .setAutoCancel(false);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_notification);
        contentView.setImageViewResource(R.id.notification_image, R.drawable.logo_big);
        // Falls back to "Spotify" and an empty description while the track texts are still null.
        contentView.setTextViewText(R.id.notification_title, artistName != null ? artistName : "Spotify");
        contentView.setTextViewText(R.id.notification_description, trackName != null ? trackName : "");

        // The album art the full player shows
        if (SpotifyPlayerManager.getInstance().state1Fragment != null
                && SpotifyPlayerManager.getInstance().state1Fragment.imgState1Back != null
                && SpotifyPlayerManager.getInstance().state1Fragment.imgState1Back.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) SpotifyPlayerManager.getInstance().state1Fragment.imgState1Back.getDrawable()).getBitmap();
            if (bitmap != null) {
                contentView.setImageViewBitmap(R.id.notification_image, bitmap);
            }
        }
        mNotificationBuilder.setContent(contentView);

        Notification notification = mNotificationBuilder.build();
        notification.contentIntent = pIntent;
        // FLAG_NO_CLEAR keeps the notification when the user clears all notifications; it goes
        // away through the cancel call above.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away cancels the notification, because forceToStop skips the play state
        // check.
        updateNotification(true);
        super.onTaskRemoved(rootIntent);
    }
}
