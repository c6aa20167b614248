/*
 * Android service that owns radio playback and the ongoing notification for the current track.
 * Clients in the same process bind through LocalBinder to get this instance, then set
 * state1Fragment and state2Fragment. The service then pushes playing-state changes and button
 * images to those fragments, and reads their program host and artwork for the notification.
 * Playback runs through RadioPlayer2, created in onCreate, or through a MediaPlayer started by
 * playRadioWithUrl, and stopPlaying ends both. updateNotification posts or cancels the
 * notification by RadioPlayer2's state alone, and setRadioSong refreshes it with track data.
 */
package com.belvevia.Babylon.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.RadioPlayer2;
import com.belvevia.Babylon.service.dto.radio.RadioSong;
import com.belvevia.Babylon.ui.MainActivity;
import com.belvevia.Babylon.ui.RadioState1Fragment;
import com.belvevia.Babylon.ui.RadioState2Fragment;
import com.koushikdutta.ion.Ion;

import java.io.IOException;

public class RadioPlayerService extends Service {

    private static final String TAG = "RadioPlayerService";

    /**
     * Created in onCreate with this service passed for both constructor arguments; public so bound
     * clients can drive it directly.
     */
    public RadioPlayer2 mRadioPlayer;

    /**
     * Set by bound clients and null until then; each use below checks for null first.
     */
    public RadioState1Fragment state1Fragment;
    public RadioState2Fragment state2Fragment;

    /**
     * Shared by showNotification and updateNotification and created by whichever runs first, so
     * settings from one call carry over into the next build.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
        mRadioPlayer = new RadioPlayer2(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returned from every onBind; clients cast the IBinder to LocalBinder and call getService,
     * which works only for clients in the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public RadioPlayerService getService() {
            return RadioPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Playing, buffering and paused all count as an active radio session
    private boolean isRadioPlaying() {
        boolean result = false;
        // A null player counts as not playing.
        if (mRadioPlayer != null) {
            int state = mRadioPlayer.getState();
            if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED ||
                    state == PlaybackStateCompat.STATE_BUFFERING) {
                result = true;
            }
        }
        return result;
    }
    /**
     * Used only by playRadioWithUrl; stopPlaying releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Returns true once preparation has begun, not when sound starts. It returns false for a null
     * URL or when setDataSource throws. Any earlier playback on either player is stopped first.
     * Notification state still follows RadioPlayer2 only, so playback on this stream alone does
     * not count as playing in isRadioPlaying.
     */
    public boolean playRadioWithUrl(String url) {
        stopPlaying();
        boolean value = false;
        if (url != null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "illegal argument exception");
                e.printStackTrace();
                return value;
            } catch (IllegalStateException e) {
                Log.d(TAG, "illegal state exception");
                e.printStackTrace();
                return value;
            } catch (IOException e) {
                Log.d(TAG, "illegal io exception");
                e.printStackTrace();
                return value;
            }

            // Preparation runs in the background, and playback starts in the prepared listener
            // because the stream cannot play until preparation ends.
            mediaPlayer.prepareAsync();
            sendPlayingInfoNotification(true);
            updateNotification(false);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                    updateNotification(false);
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "on error listener called");
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call a completion listener.
                    stopPlaying();
                    return true;
                }
            });
            value = true;
        }
        return value;
    }

    /**
     * Tells the fragments that playback stopped, stops RadioPlayer2 only if it is playing,
     * releases the stream player, and then always cancels the notification through
     * updateNotification(true).
     */
    public void stopPlaying() {
        sendPlayingInfoNotification(false);
        if (mRadioPlayer != null) {
            if (mRadioPlayer.isPlaying()) {
                mRadioPlayer.stop(true);
            }
        }
        // the stream of playRadioWithUrl, if any
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        updateNotification(true);
    }


    /**
     * Serves as the notification id, so each notify replaces the previous one, and as the request
     * code of the activity PendingIntent.
     */
    int NOTIFICATION_ID = 10;

    private RadioSong radioSong;

    /**
     * Stores the song and refreshes the notification; if RadioPlayer2 is not active, the refresh
     * cancels the notification instead.
     */
    public void setRadioSong(RadioSong rs){
        radioSong = rs;
        updateNotification(false);
    }

    /**
     * Posts the notification when RadioPlayer2 is playing, paused or buffering and forceToStop is
     * false; otherwise cancels all of the app's notifications.
     */
    public void updateNotification(boolean forceToStop) {

        if (isRadioPlaying() && !forceToStop) {

            Intent intent = new Intent(Application.getContext(), MainActivity.class);
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same request code and
            // intent and replaces its extras.
            PendingIntent pIntent = PendingIntent.getActivity(Application.getContext(), NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if (mNotificationBuilder == null) {
                mNotificationBuilder = new NotificationCompat.Builder(Application.getContext());
            }
            mNotificationBuilder.setSmallIcon(R.drawable.small_icon)
                    .setAutoCancel(false);

            // API 16 and later get the custom layout; older versions fall back to a plain title
            // and text.
            if (Build.VERSION.SDK_INT >= 16) {

                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_notification);
                contentView.setImageViewResource(R.id.notification_image, R.drawable.logo_big);
                contentView.setTextViewText(R.id.notification_title, "Radyo Babylon");
                contentView.setTextViewText(R.id.notification_description, "Radyo Babylon");
                // The rebuilt view keeps the play/pause button's broadcast from showNotification
                contentView.setOnClickPendingIntent(R.id.notification_btn_playpause,
                        PendingIntent.getBroadcast(Application.getContext(), 0, new Intent("ACT"), 0));

                if (radioSong != null && radioSong.current != null) {
                    // A duration above 10 * 60 * 1000 = 600000 counts as a program: an item of
                    // 3600000 shows the program host over the track name when the full player
                    // knows the host. An item of 200000 always shows the artist over the track.
                    if(radioSong.current != null && radioSong.current.duration> 10 * 60 * 1000){
                        if(state1Fragment!=null && state1Fragment.programNow!=null && state1Fragment.programNow.host!=null && state1Fragment.programNow.host.name!=null) {
                            contentView.setTextViewText(R.id.notification_title, state1Fragment.programNow.host.name);
                            contentView.setTextViewText(R.id.notification_description, radioSong.current.track.name);
                        }else{
                            contentView.setTextViewText(R.id.notification_title, radioSong.current.artist.name);
                            contentView.setTextViewText(R.id.notification_description, radioSong.current.track.name);
                        }
                    }else{
                        contentView.setTextViewText(R.id.notification_title, radioSong.current.artist.name);
                        contentView.setTextViewText(R.id.notification_description, radioSong.current.track.name);
                    }

                    // Artwork comes from the full player's background image: taken directly when
                    // it is a BitmapDrawable, otherwise requested from Ion for that view. If
                    // neither gives a bitmap, the logo set above stays.
                    Bitmap bitmap = null;

                    if (state1Fragment == null || state1Fragment.backgroundImageView == null) {
                        // no full player view yet: the logo stays
                    } else if (state1Fragment.backgroundImageView.getDrawable() instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) state1Fragment.backgroundImageView.getDrawable()).getBitmap();
                    } else {
                        bitmap = Ion.with(state1Fragment.backgroundImageView).getBitmap();
                    }

                    if (bitmap != null) {
                        contentView.setImageViewBitmap(R.id.notification_image, bitmap);
                    }
                }

                mNotificationBuilder.setContent(contentView);
            } else {
                mNotificationBuilder
                        .setContentTitle("Radyo Babylon")
                        .setContentText("Radyo Babylon");
                // On older versions only the text changes to the artist's name; the title stays
                // fixed.
                if (radioSong != null && radioSong.current != null) {
                    mNotificationBuilder.setContentTitle("Radyo Babylon")
                            .setContentText(radioSong.current.artist.name);
                }
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = mNotificationBuilder.build();
            // contentIntent makes a tap open MainActivity, and FLAG_NO_CLEAR keeps the
            // notification from being removed by a clear-all.
            notification.contentIntent = pIntent;
            notification.flags |= Notification.FLAG_NO_CLEAR;

            notificationManager.notify(NOTIFICATION_ID, notification);

        } else {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only NOTIFICATION_ID.
            notificationManager.cancelAll();
        }
    }

    /**
     * Posts the notification only when playback starts; on a stop, it only informs whichever
     * fragments are attached.
     */
    public void sendPlayingInfoNotification(boolean isPlaying) {

        if(isPlaying) {
            showNotification();
        }

        if(state1Fragment != null) {
            state1Fragment.handlePlayingChangedNotification(isPlaying);
        }
        if(state2Fragment != null) {
            state2Fragment.handlePlayingChangedNotification(isPlaying);
        }
    }

    /**
     * Posts a notification with a fixed title and description under the same id, so a later
     * updateNotification replaces it with track details. Its button sends an ACT broadcast, which
     * the StopButtonListener registered here turns into stopPlaying.
     */
    public void showNotification() {
        Intent intent = new Intent(Application.getContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and hands it the
        // intent instead of creating a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(Application.getContext(), NOTIFICATION_ID, intent, 0);

        if(mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(Application.getContext());
        }

        mNotificationBuilder.setSmallIcon(R.drawable.small_icon)
                .setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= 16) {
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_notification);
            contentView.setImageViewResource(R.id.notification_image, R.drawable.logo_big);
            contentView.setTextViewText(R.id.notification_title, "Notification Title");
            contentView.setTextViewText(R.id.notification_description, "Notification Description");

            StopButtonListener sListener = new StopButtonListener();
            // Registered at runtime on this service's context, so the button needs no manifest
            // entry.
            registerReceiver(sListener, new IntentFilter("ACT"));

            Intent buttonIndent = new Intent("ACT");
            // Request code 0 and the same ACT action as in updateNotification, so both layouts use
            // the same broadcast.
            PendingIntent pendingButtonIndent = PendingIntent.getBroadcast(Application.getContext(), 0, buttonIndent, 0);
            contentView.setOnClickPendingIntent(R.id.notification_btn_playpause, pendingButtonIndent);
            mNotificationBuilder.setContent(contentView);
        } else {
            mNotificationBuilder
                    .setContentTitle("Babylon Notification")
                    .setContentText("Radyo Çalıyor ...");
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = mNotificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.contentIntent = pIntent;

        notificationManager.notify(NOTIFICATION_ID, notification);
    }


    /**
     * Does nothing unless both fragments are attached. Playing and buffering show the pause image,
     * and every other state shows the play image. Exceptions, such as a button that is not created
     * yet, are ignored.
     */
    public void updateButtonAppearances() {

        if(mRadioPlayer != null && state1Fragment != null && state2Fragment != null) {
            int state = mRadioPlayer.getState();
            try {
                if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
                    state1Fragment.btnState1PlayPause.setBackgroundResource(R.drawable.radio_state1_pause);
                    state2Fragment.btnState2PlayPause.setBackgroundResource(R.drawable.radio_state2_pause);
                } else {
                    state1Fragment.btnState1PlayPause.setBackgroundResource(R.drawable.radio_state1_play);
                    state2Fragment.btnState2PlayPause.setBackgroundResource(R.drawable.radio_state2_play);
                }
            }catch (Exception ex){}
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, the notification is cancelled, but nothing here stops
        // playback.
        updateNotification(true);
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Handles the ACT broadcast from the notification button by stopping playback; it never
     * resumes playback.
     */
    public class StopButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopPlaying();
        }
    }


}
