/*
 * Runs the expanded view of a Spotify player: track, artist and album text, album art, an artist
 * picture, a progress slider, and buttons for play or pause, like, share, add to playlist, close
 * and return to radio. onCreateView binds every view and starts a one-second poll that reads the
 * SDK player's state, copies it and the track URI into the SpotifyPlayerManager singleton, and
 * moves the slider through updatePlayerPercent. updateTrackInfo fills in the text and images for a
 * new track, fetching the artist's picture from the Spotify Web API. The like and playlist actions
 * read the current track URI from the singleton. All public methods use views bound in
 * onCreateView, so they must not run before it.
 */
package com.belvevia.Babylon.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreferenceResponse;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.manager.ShareManager;
import com.belvevia.Babylon.manager.SpotifyPlayerManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.CrmServiceClient;
import com.belvevia.Babylon.spotify.SpotifyHelper;
import com.belvevia.Babylon.spotify.SpotifySession;
import com.belvevia.Babylon.util.Util;
import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerState;
import com.spotify.sdk.android.player.PlayerStateCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Artist;
import kaaes.spotify.webapi.android.models.ArtistSimple;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Fragment for the expanded Spotify player; its widgets are resized by layoutArtistHolder and
 * updated by the player manager and the poll set up in onCreateView.
 */
public class SpotifyState1Fragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Public so other code can reach the back image and the like and playlist buttons directly;
     * the back image also supplies the album bitmap used for sharing and for the artist picture
     * fallback.
     */
    public ImageView imgState1Back;
    public Button btnState1Like;
    public Button btnState1AddToSpotifyPlaylist;
    private ImageView imgState1Artist;
    private TextView txtState1ArtistName;
    private LinearLayout lyArtistHolder;

    private Button btnCloseSpotify;
    /**
     * Both formats are switched to UTC in onCreateView; the short one turns a playback position in
     * milliseconds into minutes and seconds.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat dateFormatShort = new SimpleDateFormat(
            "mm:ss");
    private View radioSliderViewLine1;
    private View radioSliderViewLine2;
    private View radioSliderViewCenter;
    private TextView radioSliderViewTextCurrentDuration;
    private View parentView;
    private Button spotifyPlayButton;

    /**
     * Last SDK player state seen, written by the poll and by updateTrackInfo.
     */
    private PlayerState spotifyPlayerState;

    /**
     * URI of the last track liked from this fragment; addToLikedSongs uses it to skip a repeat
     * request for the same track.
     */
    private String lastTrackUriThatLiked;
    private Button btnOpenRadio;


    /**
     * Use this factory method to create a new instance of
     * a fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RadioState1Fragment.
     */
    public static RadioState1Fragment newInstance(String param1, String param2) {
        RadioState1Fragment fragment = new RadioState1Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SpotifyState1Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without a bundle both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        parentView = inflater.inflate(
                R.layout.fragment_spotify_state1, container, false);

        imgState1Back = (ImageView) parentView.findViewById(R.id.radio_state1_image_back);

        this.imgState1Artist = (ImageView) parentView.findViewById(R.id.img_state1_artist);

        // UTC matters because a Date built from a position in milliseconds must format as elapsed
        // time; in a local zone with a half-hour offset, 50000 ms would show 30:50 instead of
        // 00:50.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatShort.setTimeZone(TimeZone.getTimeZone("UTC"));


        btnOpenRadio = (Button) this.parentView.findViewById(R.id.spotify_btn_back_to_radio);
        btnOpenRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning to radio: the radio is opened full size with animation, Spotify
                // playback is stopped, and the Spotify player is hidden without animation 400 ms
                // after the radio transition was started.
                final MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.setRadioState(RadioManager.BBPlayerState.FULL,
                        RadioManager.BBAnimatedStyle.ANIMATED);
                SpotifyPlayerManager.getInstance().stopPlaying();
                btnOpenRadio.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.setSpotifyState(RadioManager.BBPlayerState.HIDDEN, RadioManager.BBAnimatedStyle.NOT_ANIMATED);
                    }
                },400);
            }
        });

        btnCloseSpotify = (Button) this.parentView.findViewById(R.id.spotify_state1_close);
        btnCloseSpotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only shrinks the Spotify player to its LITTLE state; playback is left
                // alone.
                final MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.setSpotifyState(RadioManager.BBPlayerState.LITTLE, RadioManager.BBAnimatedStyle.ANIMATED);
            }
        });

        btnState1Like = (Button) this.parentView.findViewById(R.id.spotify_state1_like);
        btnState1Like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToLikedSongs();
            }
        });
        Button btnShare = (Button) this.parentView.findViewById(R.id.spotify_state1_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share image comes from the album art view, taking the drawable's bitmap
                // directly when it is a BitmapDrawable and asking Ion for the bitmap otherwise; it
                // stays null if the view is missing.
                Bitmap bmp = null;

                if (imgState1Back != null) {
                    if (imgState1Back.getDrawable() instanceof BitmapDrawable) {
                        bmp = ((BitmapDrawable) imgState1Back.getDrawable()).getBitmap();
                    } else {
                        bmp = Ion.with(imgState1Back).getBitmap();
                    }
                }


                String shareTitle = ((TextView) parentView.findViewById(R.id.spotify_state1_track_name)).getText().toString()
                        + " " + txtState1ArtistName.getText();
                // Falls back to a fixed app title when track and artist are nearly empty, e.g.
                // both blank gives a one-character title, which is under 5.
                if (shareTitle.length() < 5)
                    shareTitle = "Babylon Media Player";

                // Two analytics events are sent before sharing, one for the artist and one for
                // "track - artist".
                AnalyticsManager.getSharedManager().sendAnalyticsEvent(AnalyticsManager.BBAnalyticsShareArtistCategory, txtState1ArtistName.getText().toString(), "media player");
                AnalyticsManager.getSharedManager().sendAnalyticsEvent(AnalyticsManager.BBAnalyticsShareSongCategory, ((TextView) parentView.findViewById(R.id.spotify_state1_track_name)).getText().toString() + " - " + txtState1ArtistName.getText(), "media player");


                ShareManager.shareManager.shareItem(shareTitle,"http://www.mediaplayer.example",bmp,null, ShareManager.BBShareType.BBShareTypeRadioPlayingNowFromState1);
            }
        });

        this.btnState1AddToSpotifyPlaylist = (Button) this.parentView.findViewById(R.id.spotify_state1_add_to_playlist);
        this.btnState1AddToSpotifyPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToSpotifyPlaylist();
            }
        });

        this.radioSliderViewLine1 = this.parentView.findViewById(R.id.radio_slider_line1);
        this.radioSliderViewLine1.setBackgroundResource(R.drawable.spotify_slider_line1_corner);
        this.radioSliderViewLine2 = this.parentView.findViewById(R.id.radio_slider_line2);
        this.radioSliderViewCenter = this.parentView.findViewById(R.id.radio_slider_center_view);
        this.radioSliderViewTextCurrentDuration = (TextView) this.parentView.findViewById(R.id.radio_slider_text_duration);

        this.spotifyPlayButton = (Button) this.parentView.findViewById(R.id.spotify_state1_play);
        this.spotifyPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles on the manager's play state: pause while playing, otherwise restart with
                // the URI the manager last stored.
                if (SpotifyPlayerManager.getInstance().spotifyPlayerState == SpotifyPlayerManager.BBPlayerPlayState.PLAYING) {
                    SpotifyPlayerManager.getInstance().pausePlaying();
                } else {
                    SpotifyPlayerManager pm = SpotifyPlayerManager.getInstance();
                    pm.startPlayingWithUrl(pm.spotifyPlayerUri,false);
                }
            }
        });


        // Polls the player state every second to refresh the progress slider
        this.parentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The SDK is asked only while the manager reports PLAYING; the slider is moved
                // only when the returned state also says playing.
                if (SpotifyPlayerManager.getInstance().spotifyPlayerState == SpotifyPlayerManager.BBPlayerPlayState.PLAYING) {
                    Player pl = SpotifyPlayerManager.getInstance().spotifyPlayerService.mPlayer;

                    if (pl != null) {
                        pl.getPlayerState(new PlayerStateCallback() {
                            @Override
                            public void onPlayerState(PlayerState playerState) {
                                // The fresh state is stored here, in the player service if it
                                // exists, and the track URI in the manager, so like and playlist
                                // actions act on what is really playing.
                                spotifyPlayerState = playerState;

                                if (SpotifyPlayerManager.getInstance().spotifyPlayerService != null) {
                                    SpotifyPlayerManager.getInstance().spotifyPlayerService.spotifyPlayerState = playerState;
                                }

                                SpotifyPlayerManager.getInstance().currentTrackUri = playerState.trackUri;
                                if (spotifyPlayerState != null && spotifyPlayerState.playing)
                                    updatePlayerPercent(spotifyPlayerState.durationInMs, spotifyPlayerState.positionInMs );
                            }
                        });
                    }

                }
                // The runnable reschedules itself on every run whether or not anything is playing,
                // so polling continues at a one-second interval.
                parentView.postDelayed(this, 1000);
            }
        }, 1000);

        this.txtState1ArtistName = (TextView) this.parentView.findViewById(R.id.spotify_state1_artist_name);

        this.lyArtistHolder = (LinearLayout) this.parentView.findViewById(R.id.spotify_state1_artist_holder);
        // Both the holder and the artist name text re-run layoutArtistHolder whenever their size
        // changes, because the image size depends on both.
        this.lyArtistHolder.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                layoutArtistHolder();
            }
        });

        this.txtState1ArtistName.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                layoutArtistHolder();
            }
        });



        return this.parentView;
    }


    /**
     * Sizes the square artist image and the margins around the artist name to fit the holder. The
     * side is the smaller of 70% of the holder width and the height left after the name and three
     * margins. Example: holder 400x500, name height 40, top margin 20: 280 versus 500-60-40=400
     * gives 280; margin (500-280-40)/3=60; second pass 500-180-40=280, so image 280x280 with 60
     * above and below the name.
     */
    public void layoutArtistHolder() {

        int txtState1ArtistNameHeight = this.txtState1ArtistName.getHeight();
        int txtState1ArtistNameTopMargin = ((LinearLayout.LayoutParams)this.txtState1ArtistName.getLayoutParams()).topMargin;
        int artistImageSize = lyArtistHolder.getWidth() * 70 / 100;
        int currentArtistImageSize = artistImageSize;
        artistImageSize = lyArtistHolder.getHeight() - txtState1ArtistNameTopMargin * 3 - txtState1ArtistNameHeight;


        if (currentArtistImageSize > artistImageSize) {
            currentArtistImageSize = artistImageSize;
        }

        // A negative size means the holder is too small or not yet laid out, so nothing is
        // changed.
        if (currentArtistImageSize < 0)
            return;

        int verticalMarginOfArtistImage = (lyArtistHolder.getHeight() - currentArtistImageSize - txtState1ArtistNameHeight)/3;
        // Once the image already has the target height the method stops; without this,
        // setLayoutParams would cause another layout change and the listeners would keep resizing.
        if (this.imgState1Artist.getHeight() == currentArtistImageSize) {
            return;
        }

        // The size is recomputed with the new equal margin, not the name's current top margin, so
        // image, name and three equal gaps fill the holder height.
        artistImageSize =  lyArtistHolder.getHeight() - verticalMarginOfArtistImage * 3 - txtState1ArtistNameHeight;
        currentArtistImageSize = lyArtistHolder.getWidth() * 70 / 100;

        if (currentArtistImageSize > artistImageSize) {
            currentArtistImageSize = artistImageSize;
        }


        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.imgState1Artist.getLayoutParams();
        params.width = currentArtistImageSize;
        params.height = currentArtistImageSize;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        this.imgState1Artist.setLayoutParams(params);

        LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) this.txtState1ArtistName.getLayoutParams();
        textParams.topMargin = verticalMarginOfArtistImage;
        textParams.bottomMargin = verticalMarginOfArtistImage;
        this.txtState1ArtistName.setLayoutParams(textParams);

    }

    /**
     * Adds the current track to a Spotify playlist through SpotifyHelper; nothing happens while no
     * track URI is known.
     */
    public void addToSpotifyPlaylist() {
        String trackUriToAdd = SpotifyPlayerManager.getInstance().currentTrackUri;

        if (trackUriToAdd == null) {
            return;
        }

        // The shared session's error counter is reset before each add attempt.
        SpotifySession.getSharedSession().errorCount = 0;

        // The add is skipped when the manager's last added URI equals this one, so tapping twice
        // on one track sends one request.
        if (SpotifyPlayerManager.getInstance().lastTrackUriThatAddedToSpotiftPlaylist == null ||
                !SpotifyPlayerManager.getInstance().lastTrackUriThatAddedToSpotiftPlaylist.equals(trackUriToAdd)) {
            SpotifyHelper.addTrackToSpotifyPlaylist(trackUriToAdd, "",  "spotify");

        }
    }


    /**
     * Records the current track as a liked song with the CRM service and marks the like buttons on
     * success. Requests are dropped with no URI or when this fragment already liked the same
     * track. A progress animation runs on the main activity from the request until either
     * callback.
     */
    public void addToLikedSongs() {

        final String trackUriToAdd = SpotifyPlayerManager.getInstance().currentTrackUri;
        if (trackUriToAdd == null) {
            return;
        }

        if (this.lastTrackUriThatLiked != null && this.lastTrackUriThatLiked.equals(trackUriToAdd))
        {
            return;
        }

        ShareManager.shareManager.mainActivity.startAnimating();

        CrmServiceClient.addMemberPreference(ServiceController.getAuth(),trackUriToAdd, CrmServiceClient.GenericIdTypes.SPOTIFTY_PLAYER.getValue(), new Callback() {
            @Override
            public void success(Object o, Response response) {
                ShareManager.shareManager.mainActivity.stopAnimating();
                songLikedSuccessfully(trackUriToAdd);
                ShareManager.shareManager.mainActivity.showAlert("", "Şarkı beğendiniz şarkıların listesine eklendi!", Util.getString(R.string.alert_ok));

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ShareManager.shareManager.mainActivity.stopAnimating();

                DtoCrmMemberPreferenceResponse resp = null;

                // Only a 400 response has its body read: the raw bytes are parsed as JSON into a
                // preference response, and a parse failure just leaves resp null.
                if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 400) {
                    if (retrofitError.getResponse() != null && retrofitError.getResponse().getBody() != null) {
                        String string = new String(((TypedByteArray)retrofitError.getResponse().getBody()).getBytes());
                        Gson gson = new Gson();
                        try{
                            resp = gson.fromJson(string, DtoCrmMemberPreferenceResponse.class);
                        }catch (Exception e) {}
                    }
                }

                    // A null resp covers both non-400 failures and unreadable bodies, and shows
                    // the error alert.
                    if (resp == null) {
                        ShareManager.shareManager.mainActivity.showAlert(Util.getString(R.string.error), "Şarkı beğendiniz şarkıların listesine eklenirken hata oluştu!", Util.getString(R.string.alert_ok));
                    } else if (resp.MessageCodeNumber == 79) {
                        songLikedSuccessfully(trackUriToAdd);
                        ShareManager.shareManager.mainActivity.showAlert("", "Şarkı beğendiniz şarkıların listesine eklendi!", Util.getString(R.string.alert_ok));
                    }
                     else {
                        ShareManager.shareManager.mainActivity.showAlert(Util.getString(R.string.error), "Şarkı beğendiniz şarkıların listesine eklenirken hata oluştu!", Util.getString(R.string.alert_ok));
                    }
            }

        });


    }

    /**
     * Remembers the liked URI and fills the like buttons of this and the manager's state2
     * fragment, keeping both views in step.
     */
    public void songLikedSuccessfully(String trackUriToAdd ) {
        this.lastTrackUriThatLiked = trackUriToAdd;
        btnState1Like.setBackgroundResource(R.drawable.radio_like_filled);
        SpotifyPlayerManager.getInstance().state2Fragment.btnState2Like.setBackgroundResource(R.drawable.radio_track_like_filled);
    }

    /**
     * Shows the pause icon while the manager reports PLAYING and the play icon in any other state.
     */
    public void updatePlayerState()
    {
        if (SpotifyPlayerManager.getInstance().spotifyPlayerState == SpotifyPlayerManager.BBPlayerPlayState.PLAYING) {
            this.spotifyPlayButton.setBackgroundResource(R.drawable.radio_state1_pause);
            Log.d("SpotifyState2Fragment","is playing true");
        } else {
            Log.d("SpotifyState2Fragment","is playing false");
            this.spotifyPlayButton.setBackgroundResource(R.drawable.radio_state1_play);
        }
    }

    public void updatePlayerPercent(float duration, float played) {

        float finalPercent = played/duration * 100;

        Date date = new Date((long) played);
        String dateStr = dateFormatShort.format(date);
        this.radioSliderViewTextCurrentDuration.setText(dateStr);


        int line1Width = this.radioSliderViewLine1.getWidth();


        // A zero width means the slider is not laid out yet, so the same placement is repeated in
        // a posted runnable once layout has run.
        if (line1Width != 0) {
            line1Width -= radioSliderViewCenter.getWidth();
            radioSliderViewLine2.setX(radioSliderViewCenter.getWidth()/2 + line1Width * finalPercent/100);
            this.radioSliderViewLine2.requestLayout();

            radioSliderViewCenter.setX(line1Width * finalPercent/100);
            this.radioSliderViewCenter.requestLayout();
        } else {
            // Not laid out yet; retry once the view has a size
            parentView.post(new Runnable() {
                @Override
                public void run() {
                    int line1Width = radioSliderViewLine1.getWidth();

                    line1Width -= radioSliderViewCenter.getWidth();
                    radioSliderViewLine2.setX(radioSliderViewCenter.getWidth()/2 + line1Width * finalPercent/100);
                    radioSliderViewLine2.requestLayout();

                    line1Width = radioSliderViewLine1.getWidth();
                    line1Width -= radioSliderViewCenter.getWidth();
                    radioSliderViewCenter.setX(line1Width * finalPercent/100);
                    radioSliderViewCenter.requestLayout();
                }
            });
        }

    }


    /**
     * Shows a new track: stores the state, sets the track, artist and album text (a null album
     * shows as empty), loads album art and the artist picture. Position and duration arguments are
     * not used here.
     */
    public void updateTrackInfo(PlayerState newState, String uri, int durationInMs, int positionInMs,
                                String track, String artist, String album, String hrefAlbumImage, List<ArtistSimple> artists ) {

        spotifyPlayerState = newState;

        ((TextView) parentView.findViewById(R.id.spotify_state1_track_name)).setText(track);

        this.txtState1ArtistName.setText(artist);

        ((TextView) parentView.findViewById(R.id.spotify_state1_album_name)).setText(album == null ? "" : album);

        if ( hrefAlbumImage != null) {
            // Ion loads the album art asynchronously, so the notification is refreshed now and
            // again after 5 seconds, when the image has had time to arrive.
            Ion.with(imgState1Back).load(hrefAlbumImage);
            this.parentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (SpotifyPlayerManager.getInstance().spotifyPlayerService != null) {
                        SpotifyPlayerManager.getInstance().spotifyPlayerService.updateNotification(false);
                    }
                }
            },5000);
            if (SpotifyPlayerManager.getInstance().spotifyPlayerService != null) {
                SpotifyPlayerManager.getInstance().spotifyPlayerService.updateNotification(false);
            }
        }
        // Only the first listed artist is looked up, using the shared session's access token.
        if (artists != null && artists.size() > 0 ) {
            ArtistSimple artistSimple = artists.get(0);


            SpotifyApi api = new SpotifyApi();
            api.setAccessToken(SpotifySession.getSharedSession().accessToken);

            SpotifyService spotify = api.getService();
            // The "spotify:artist:" prefix is stripped so the Web API gets a bare id; an id
            // without the prefix passes unchanged.
            spotify.getArtist(artistSimple.id.replace("spotify:artist:", ""),
                    new Callback<Artist>() {

                        @Override
                        public void success(Artist artist, Response response) {

                            // The second image in the list is preferred when there are at least
                            // two, otherwise the first.
                            if (artist.images != null && artist.images.size() > 1) {
                                Ion.with(SpotifyState1Fragment.this.imgState1Artist).load(artist.images.get(1).url);
                            } else if (artist.images != null && artist.images.size() > 0) {
                                Ion.with(SpotifyState1Fragment.this.imgState1Artist).load(artist.images.get(0).url);
                            } else {
                                // With no artist images the album art bitmap is copied into the
                                // artist view now and again after 5 seconds, in case the album art
                                // was still loading.
                                Bitmap bmp = null;

                                if (imgState1Back.getDrawable() instanceof BitmapDrawable) {
                                    bmp = ((BitmapDrawable) imgState1Back.getDrawable()).getBitmap();
                                } else {
                                    bmp = Ion.with(imgState1Back).getBitmap();
                                }

                                SpotifyState1Fragment.this.imgState1Artist.setImageBitmap(bmp);
                                SpotifyState1Fragment.this.parentView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap bmp = null;

                                        if (imgState1Back.getDrawable() instanceof BitmapDrawable) {
                                            bmp = ((BitmapDrawable) imgState1Back.getDrawable()).getBitmap();
                                        } else {
                                            bmp = Ion.with(imgState1Back).getBitmap();
                                        }

                                        SpotifyState1Fragment.this.imgState1Artist.setImageBitmap(bmp);
                                    }
                                },5000);
                            }


                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // When the artist lookup fails, the album art bitmap stands in for the
                            // artist picture.
                            Bitmap bmp = null;

                            if (imgState1Back.getDrawable() instanceof BitmapDrawable) {
                                bmp = ((BitmapDrawable) imgState1Back.getDrawable()).getBitmap();
                            } else {
                                bmp = Ion.with(imgState1Back).getBitmap();
                            }

                            SpotifyState1Fragment.this.imgState1Artist.setImageBitmap(bmp);

                        }

                    });
        }
    }

    /**
     * Set from the fragment arguments in onCreate and not read anywhere else here.
     */
    private String mParam1;
    private String mParam2;
}
